/*
 * Binds a list of Mudanca items to RecyclerView rows that show the ticket id, the summary, an
 * arrow and a left-border box coloured by status category. Tapping the arrow, the id or the
 * summary copies that item into a Bundle and swaps MudancaDetailFragment into the host activity's
 * container, adding the swap to the back stack. The adapter stores the caller's list reference and
 * reads it on every count and bind, so changes to that list appear only when the RecyclerView
 * rebinds.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Mudanca;
import br.gov.tordetra.govi.ui.fragment.MudancaDetailFragment;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;

import java.util.List;

public class MudancaAdapter extends RecyclerView.Adapter<MudancaAdapter.MudancaViewHolder>{

    private static final String TAG = MudancaAdapter.class.getCanonicalName();

    /**
     * Used both to inflate rows and, in openMudancaDetail, as the AppCompatActivity whose fragment
     * manager hosts the detail; passing a context that is not an AppCompatActivity fails there
     * with a ClassCastException.
     */
    Context context;
    List<Mudanca> mudancas;

    public MudancaAdapter(Context context, List<Mudanca> mudancas) {
        this.context = context;
        this.mudancas = mudancas;
    }

    @NonNull
    @Override
    public MudancaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // while leaving the actual attachment to the RecyclerView.
        View view = LayoutInflater.from(this.context).inflate(R.layout.home_mudanca_list, parent, false);
        return new MudancaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MudancaViewHolder holder, int position) {
        // The item is captured as final so the three click listeners below open the item bound
        // now; rebinding a recycled holder replaces all three listeners, so a reused row never
        // opens its previous item.
        final Mudanca mudanca = this.mudancas.get(position);

        // Seta a seta
        holder.arrow.setBackground(DrawableHelper.getDrawableGovi(this.context, R.drawable.ic_keyboard_arrow_right_black_24dp));
        holder.ticketId.setText(mudanca.getTicketId());
        holder.resumo.setText(mudanca.getResumo());

        // Seta o listener para abrir o detail
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMudancaDetail(mudanca);
            }
        });

        holder.ticketId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMudancaDetail(mudanca);
            }
        });

        holder.resumo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMudancaDetail(mudanca);
            }
        });

        // Every branch sets a background so a recycled row never keeps the previous item's colour.
        // Unknown and unset statuses use the not-started shape.
        switch (mudanca.getCategoriaStatus()) {
            case NAOINICIADA:
                holder.box.setBackgroundResource(R.drawable.left_border_mudanca_naoiniciada_shape);
                break;
            case EMANDAMENTO:
                holder.box.setBackgroundResource(R.drawable.left_border_mudanca_emandamento_shape);
                break;
            case CONCLUIDA:
                holder.box.setBackgroundResource(R.drawable.left_border_mudanca_concluida_shape);
                break;
            case CANCELADA:
                holder.box.setBackgroundResource(R.drawable.left_border_mudanca_cancelada_shape);
                break;
            default:
                holder.box.setBackgroundResource(R.drawable.left_border_mudanca_naoiniciada_shape);
                break;
        }

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the stored list, so that list must not be null.
        return this.mudancas.size();
    }

    class MudancaViewHolder extends RecyclerView.ViewHolder {

        TextView arrow;
        TextView ticketId;
        TextView resumo;
        LinearLayout box;

        public MudancaViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per inflated row so each bind only sets text, backgrounds
            // and listeners; an id missing from home_mudanca_list leaves its field null.
            arrow = itemView.findViewById(R.id.msg_arrow);
            ticketId = itemView.findViewById(R.id.mudanca_ticketid);
            resumo = itemView.findViewById(R.id.mudanca_resumo);
            box = itemView.findViewById(R.id.mudanca_box);
        }
    }

    /**
     * Opens the detail for one item by copying its fields into fragment arguments; the detail
     * receives the data only through these keys, so renaming a key here changes what it can read.
     */
    public void openMudancaDetail(Mudanca mudanca) {

        FragmentManager fragmentManager = ((AppCompatActivity) this.context).getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("ticketId", mudanca.getTicketId());
        bundle.putString("status", mudanca.getStatus());
        bundle.putLong("dataInicioProgramado", mudanca.getDataInicioProgramado());
        bundle.putLong("dataTerminoProgramado", mudanca.getDataTerminoProgramado());
        bundle.putString("resumo", mudanca.getResumo());
        bundle.putString("descricao", mudanca.getDescricao());

        MudancaDetailFragment fragment = new MudancaDetailFragment();
        fragment.setArguments(bundle);

        // replace removes whatever fragment sits in fragmentContainerMudanca, and
        // addToBackStack(null) lets Back undo the swap and return to the list; the container id
        // must exist in the activity's current layout or the transaction fails when it runs.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainerMudanca, fragment)
                .addToBackStack(null)
                .commit();

    }

}
