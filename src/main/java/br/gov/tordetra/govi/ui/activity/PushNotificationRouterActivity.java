/*
 * Routes a tapped push notification by its "tipo" extra. "INFORME" opens a notification detail by
 * numeric id, and "INCIDENTE" opens an incident detail by ticket id. Anything else, including
 * missing extras, opens HomeActivity in a cleared task. Both detail routes also pass "content" and
 * a from_push_router flag.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PushNotificationRouterActivity extends AppCompatActivity {

    Intent routeIntent;
    int id;
    Bundle arguments;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tipo = "";
        String content = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tipo = extras.getString("tipo");
            content = extras.getString("content");
        }

        // getString returns null for an absent key, and a switch on a null string throws, so null
        // becomes "" and falls to default.
        if (tipo == null)
            tipo = "";

        switch (tipo) {

            case "INFORME":

                // Extras are non-null here, because without them tipo stays "" and goes to
                // default. The "id" extra must exist and parse as an int, such as "42", or this
                // line throws.
                this.id = Integer.parseInt(extras.get("id").toString());

                this.arguments = new Bundle();
                this.arguments.putInt("id", this.id);
                this.arguments.putString("content", content);
                this.arguments.putBoolean("from_push_router",true);

                this.routeIntent = new Intent(this.getApplicationContext(), NotificationDetailActivity.class);
                this.routeIntent.putExtras(this.arguments);

                startActivity(this.routeIntent);
                break;

            case "INCIDENTE":

                // The "ticketId" extra must be present, or toString() throws.
                String ticketId = extras.get("ticketId").toString();

                this.arguments = new Bundle();
                this.arguments.putString("ticketId", ticketId);
                this.arguments.putString("content", content);

                this.arguments.putBoolean("from_push_router",true);

                this.routeIntent = new Intent(this.getApplicationContext(), IncidentDetailActivity.class);
                this.routeIntent.putExtras(this.arguments);

                startActivity(this.routeIntent);
                break;

            default:
                Intent homeActivity = new Intent(this, HomeActivity.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeActivity);
                break;
        }
    }
}
