/*
 * Shows one notification's detail on tablets. The "id" extra becomes a Notification,
 * GoviNotificationService fills in its details, and the subject and the message text go into the
 * layout's text views. The action bar shows an up button, an icon and a custom view in place of
 * the title.
 */
package br.gov.tordetra.govi.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.service.GoviNotificationService;

public class TabletNotificationDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = TabletNotificationDetailActivity.class.getCanonicalName();

    public TextView headerView;
    public TextView usernameView;
    public TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when "id" is absent, and getIntent().getExtras() must not be null.
        int notificationId = extras.getInt("id");

        // objeto Notification
        Notification notification = new Notification(notificationId);

        // tablet_notification_detail
        setContentView(R.layout.tablet_notification_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_logo_mista);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The mask limits the change to the custom-view bit, turning it on while the other display
        // options keep the values set just above.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.tablet_notification_detail_actionbar);

        GoviNotificationService goviNotificationService = new GoviNotificationService(this.getApplicationContext(), this.getResources());
        // Both service calls run synchronously in onCreate, so the views are filled only after
        // they return.
        notification = goviNotificationService.getDetailsNotification(notification);

        headerView = (TextView) findViewById(R.id.detail_header);
        usernameView = (TextView) findViewById(R.id.detail_username);
        contentView = (TextView) findViewById(R.id.detail_content);

        headerView.setText(notification.getSubject());
        // The message text is requested separately by id instead of being read from the
        // Notification object.
        contentView.setText(goviNotificationService.getNotificationMessage(notification.getId()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
