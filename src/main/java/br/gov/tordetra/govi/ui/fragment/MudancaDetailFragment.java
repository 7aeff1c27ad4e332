/*
 * Shows one Mudanca, built from the fragment arguments. onCreate copies each present argument into
 * the Mudanca once for the retained instance. Each onCreateView then fills the detail text views
 * from it: ticket id, the scheduled start and end times formatted by TimeHelper, status, summary
 * and description. The ticket id also becomes the activity title and the text of a view in the
 * host activity's layout.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Mudanca;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

public class MudancaDetailFragment extends Fragment {
  private static final String TAG = MudancaDetailFragment.class.getCanonicalName();
  private Mudanca mudanca;
  /**
   * Set by either onAttach overload and cleared in onDetach; onCreateView uses it to reach a view
   * outside this fragment's layout.
   */
  FragmentActivity hostActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    hostActivity = (FragmentActivity) activity;
    Log.d(TAG, "onAttach activity");
  }


  @SuppressLint("MissingSuperCall")
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if(context instanceof Activity) {
      hostActivity = (FragmentActivity)context;
    }
    Log.d(TAG, "onAttach context");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    hostActivity = null;
    Log.d(TAG, "onDettach");
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance keeps mudanca, so the arguments are read only once, not after each
    // activity recreation.
    setRetainInstance(true);
    // getArguments must be non-null here; this fragment expects arguments from whoever creates it.
    Bundle bundle = getArguments();

    mudanca = new Mudanca();
    // bundle.get returns null for an absent key, so each missing argument leaves that Mudanca
    // field at its default.
    if (bundle.get("ticketId") != null)
      mudanca.setTicketId(bundle.getString("ticketId"));
    if (bundle.get("dataInicioProgramado") != null)
      mudanca.setDataInicioProgramado(bundle.getLong("dataInicioProgramado"));
    if (bundle.get("dataTerminoProgramado") != null)
      mudanca.setDataTerminoProgramado(bundle.getLong("dataTerminoProgramado"));
    if (bundle.get("status") != null)
      mudanca.setStatus(bundle.getString("status"));
    if (bundle.get("resumo") != null)
      mudanca.setResumo(bundle.getString("resumo"));
    if (bundle.get("descricao") != null)
      mudanca.setDescricao(bundle.getString("descricao"));
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.home_mudanca_detail, container, false);
    // The title is the ticket id, or null when "ticketId" is absent. It is set with each view, as a
    // recreated activity does not rerun onCreate of this retained fragment.
    getActivity().setTitle(mudanca.getTicketId());
    // janelaMudancaTicketId is looked up in the host activity, not in rootView, so the activity's
    // layout must contain it.
    TextView titulo = (TextView) hostActivity.findViewById(R.id.janelaMudancaTicketId);
    titulo.setText(mudanca.getTicketId());

    TextView dataInicioProgramado = (TextView) rootView.findViewById(R.id.mudancaDataInicioProgramado);
    dataInicioProgramado.setText(TimeHelper.dateToString(mudanca.getDataInicioProgramado()));


    TextView dataTerminoProgramado = (TextView) rootView.findViewById(R.id.mudancaDataTerminoProgramado);
    dataTerminoProgramado.setText(TimeHelper.dateToString(mudanca.getDataTerminoProgramado()));


    TextView status = (TextView) rootView.findViewById(R.id.mudancaStatus);
    status.setText(mudanca.getStatus());

    TextView resumo = (TextView) rootView.findViewById(R.id.mudancaResumo);
    resumo.setText(mudanca.getResumo());

    TextView descricao = (TextView) rootView.findViewById(R.id.mudancaDescricao);
    descricao.setText(mudanca.getDescricao());


    return rootView;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");

  }

}
