/*
 * Confirms a created ticket. It shows the number passed in the "numero" argument and sets the
 * activity title. A button then replaces the container with TicketFragment.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.govi.R;

public class NewTicketSuccessFragment extends Fragment {
    private static final String TAG = NewTicketSuccessFragment.class.getCanonicalName();
    /**
     * Set by either onAttach overload; used for the title and the fragment transaction.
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
              .inflate(R.layout.public_home_new_ticket_success, container, false);

        String numero = "";
        // Arguments must be set, as NewTicketFragment does; without the "numero" key the ticket
        // number field stays empty.
        if(getArguments().containsKey("numero")) {
            // toString renders whatever value was stored; NewTicketFragment stores a String,
            // possibly "".
            numero = getArguments().get("numero").toString();
        }

        mActivity.setTitle("Acionamentos");
        TextView ticketId = (TextView) rootView.findViewById(R.id.ticketID);
        ticketId.setText(numero);
        Button button = (Button) rootView
                .findViewById(R.id.button_confirm);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back stack entry means Back from TicketFragment returns to this confirmation
                // screen.
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, new TicketFragment())
                        .addToBackStack(null)
                        .commit();

            }
        });
        return rootView;
    }
}
