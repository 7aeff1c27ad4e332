/*
 * Previews a new ticket from the JSON in the host intent's "content" extra and sends it through
 * GoviTicketService when the user confirms. Before sending, the user's identifier from the
 * "profile_info" preferences is written into the "ticketDetails" object. This is the stored cpf,
 * or the user id when an access token exists. On success the container is replaced with
 * NewTicketSuccessFragment, which receives the new ticket id. On failure a dialog offers a retry
 * or a return to TicketFragment. The cancel button also returns to TicketFragment.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.exceptions.GoviAPIException;
import br.gov.tordetra.govi.model.Ticket;
import br.gov.tordetra.govi.parser.TicketParser;
import br.gov.tordetra.govi.service.GoviTicketService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class NewTicketFragment extends Fragment {
    private static final String TAG = NewTicketFragment.class.getCanonicalName();
    GoviTicketService goviTicketService;
    /**
     * Set by either onAttach overload; used for preferences, the intent, the title and fragment
     * transactions.
     */
    protected FragmentActivity mActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = (FragmentActivity) activity;
    Log.d(TAG, "onAttach activity");
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void onAttach(Context context) {
      super.onAttach(context);
      if(context instanceof Activity) {
          mActivity = (FragmentActivity)context;
      }
      Log.d(TAG, "onAttach context");
  }

  @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

    @Override
    public void onResume() {
      super.onResume();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      final View rootView = inflater
              .inflate(R.layout.public_home_new_ticket, container, false);

        SharedPreferences pref = mActivity.getSharedPreferences("profile_info", Context.MODE_PRIVATE);
        String cpf = pref.getString("cpf", null);
        String accessToken = pref.getString("access_token",null);
        // Logged-in users are identified by their user id instead of the stored cpf
        if(accessToken!=null)
          cpf = pref.getString("userid",null);
        // The "content" extra must be present; get(...) followed by toString() throws if it is
        // absent.
        String content = mActivity.getIntent().getExtras().get("content").toString();

        JsonParser parser = new JsonParser();
        // The content must be a JSON object whose "ticketDetails" member is itself an object.
        final JsonObject jsonObject = (JsonObject) parser.parse(content);
        JsonObject jsonTicketDetails = jsonObject.get("ticketDetails").getAsJsonObject();
        jsonTicketDetails.addProperty("cpf", cpf);
        // jsonTicketDetails is the same object held inside jsonObject, so the cpf is already in
        // it; removing and re-adding only moves the key to the end of the serialized object.
        jsonObject.remove("ticketDetails");
        jsonObject.add("ticketDetails", jsonTicketDetails);
        // The payload is serialized once per view, so every retry sends exactly this string.
        final String newTicketToSend = jsonObject.toString();
        // The preview Ticket is read from the same modified JSON; its cpf is also set directly.
        Ticket ticket = TicketParser.readNewTicketJson(jsonObject);
        ticket.setCpf(cpf);

        mActivity.setTitle("Acionamentos");

        TextView timeStamp = (TextView) rootView.findViewById(R.id.ticketDate);
        timeStamp.setText(ticket.getTimestampAsString());
        TextView ticketSystem = (TextView) rootView.findViewById(R.id.ticketSystem);
        ticketSystem.setText(ticket.getSystem());
        TextView ticketFriendlyMessage = (TextView) rootView.findViewById(R.id.ticketFriendlyMessage);
        ticketFriendlyMessage.setText(ticket.getFriendlyMessage());

        final Button button = (Button) rootView
                .findViewById(R.id.button_new);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only a GoviAPIException turns this false; any other exception from createTicket
                // escapes the click handler.
                boolean ticketCreated = true;
                String alertErrorMessage = "";
                String alertPositiveButtonMsg = "OK";
                String ticketId = "";

                try {
                    // The request runs synchronously on the UI thread inside the click handler. A
                    // null id leaves ticketId as "".
                    Ticket newTicket = getGoviTicketService().createTicket(newTicketToSend);
                    if(newTicket.getId() != null)
                        ticketId = newTicket.getId();
                } catch (GoviAPIException e) {
                    ticketCreated = false;
                    alertErrorMessage = e.getMessage();
                    alertPositiveButtonMsg = "Reenviar";
                }

                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(getContext());

                confirmationDialog.setTitle("Novo Acionamento");
                // The message is empty on success, but the dialog is shown only on the failure
                // path, with the exception message.
                confirmationDialog.setMessage(alertErrorMessage);

                if(ticketCreated){
                    Bundle bundle = new Bundle();
                    bundle.putString("numero",ticketId);
                    android.support.v4.app.Fragment fragment =  new NewTicketSuccessFragment();
                    fragment.setArguments(bundle);

                    mActivity.setTitle("Acionamentos");
                    // The success screen replaces this one without a back stack entry, so Back
                    // does not return to the filled-in form.
                    mActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentContainer, fragment)
                            .commit();
                }else{

                    // Retry resends the same ticket by clicking the button again
                    confirmationDialog.setPositiveButton(alertPositiveButtonMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // callOnClick reruns this listener, resending the same payload; a new
                            // failure opens a new dialog.
                            button.callOnClick();
                        }
                    });

                    confirmationDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling after a failure goes to TicketFragment and adds a back
                            // stack entry, so Back returns to this form.
                            mActivity.setTitle("Acionamentos");
                            mActivity.getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer, new TicketFragment())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                    confirmationDialog.create().show();
                }
            }
        });

        final Button cancelbutton = (Button) rootView
                .findViewById(R.id.button_cancel);

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The same transition as the dialog's cancel path: TicketFragment, with a back
                // stack entry.
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, new TicketFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return rootView;
    }

    public GoviTicketService getGoviTicketService() {
        if(goviTicketService == null) {
            goviTicketService = new GoviTicketService(getContext(), getResources());
        }
        return goviTicketService;
    }
}
