/*
 * Fills the ticket fields of the host activity from the extras of the intent that started it;
 * TicketFragment puts those extras when a list row is tapped. A missing extra shows "-". For
 * classificacao, descricao and solucao, an empty string also becomes "-". The marker "<!-- RICH
 * TEXT -->" is removed from descricao and solucao.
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
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

public class TicketDetailFragment extends Fragment {

    protected FragmentActivity mActivity;

    private static final String TAG = TicketDetailFragment.class.getCanonicalName();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (FragmentActivity) context;
        }
        Log.d(TAG, "onAttach context");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Example: numero 42 shows "42", descricao "<!-- RICH TEXT -->Texto" shows "Texto", and
        // descricao "" shows "-".
        Bundle bundle = mActivity.getIntent().getExtras();
        String numero = bundle.get("numero") != null ? bundle.get("numero").toString() : "-";
        String classificacao = bundle.get("classificacao") != null && !bundle.get("classificacao").toString().isEmpty() ? bundle.get("classificacao").toString() : "-";
        // dtEmissao is read with getLong, which yields 0 when the stored value is not a long;
        // TimeHelper.dateToString then formats that value.
        String dtEmissao = bundle.get("dtEmissao") != null ? TimeHelper.dateToString(bundle.getLong("dtEmissao")) : "-";
        String descricao = bundle.get("descricao") != null && !bundle.get("descricao").toString().isEmpty() ? bundle.get("descricao").toString().replace("<!-- RICH TEXT -->", "") : "-";
        String solucao = bundle.get("solucao") != null && !bundle.get("solucao").toString().isEmpty() ? bundle.get("solucao").toString().replace("<!-- RICH TEXT -->", "") : "-";

        ((TextView) mActivity.findViewById(R.id.ticketTitle)).setText(numero);
        ((TextView) mActivity.findViewById(R.id.ticketClassification)).setText(classificacao);
        ((TextView) mActivity.findViewById(R.id.ticketCreatedDate)).setText(dtEmissao);

        ((TextView) mActivity.findViewById(R.id.ticketDescription)).setText(descricao);
        ((TextView) mActivity.findViewById(R.id.ticketSolution)).setText(solucao);
        // The views were found in the activity's own layout, so no view is inflated here and the
        // base Fragment default is returned.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
