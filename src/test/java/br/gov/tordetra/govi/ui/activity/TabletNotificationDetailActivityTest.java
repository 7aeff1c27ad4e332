/*
 * Opens TabletNotificationDetailActivity for notice 101 as a logged-in user and checks that the
 * header shows the subject and the content view shows the message.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;

import static org.junit.Assert.assertEquals;

public class TabletNotificationDetailActivityTest extends GoviTestCase {

    @Test
    public void showsTheSubjectAndMessageOfTheNoticeOfItsId() {
        logIn("52998224725");
        Intent intent = new Intent(context, TabletNotificationDetailActivity.class).putExtra("id", 101);
        TabletNotificationDetailActivity activity = Robolectric.buildActivity(TabletNotificationDetailActivity.class, intent).setup().get();

        assertEquals("Manutenção programada do portal", ((TextView) activity.findViewById(R.id.detail_header)).getText().toString());
        // The expected text keeps the HTML tags, so the content view holds the message markup as
        // plain text rather than rendering it.
        assertEquals("<p>O portal ficará <b>indisponível</b> das 22h às 23h.</p>",
                ((TextView) activity.findViewById(R.id.detail_content)).getText().toString());
    }
}
