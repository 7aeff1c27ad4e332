/*
 * Binds JanelaMudanca items to rows showing a description, an interval text and a right arrow,
 * with the description greyed out when the item is closed. At inflation the holder records the
 * description's original text colors. A reused row that last showed a closed item can then get
 * those colors back. Each getView call logs at debug level whether the row was inflated or reused.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.JanelaMudanca;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;

import java.util.List;

public class JanelaMudancaAdapter extends BaseAdapter {

    /**
     * Log tag for the debug messages in getView.
     */
    private static final String TAG = JanelaMudancaAdapter.class.getCanonicalName();

    List<JanelaMudanca> janelasMudanca;
    Context context;

    public JanelaMudancaAdapter(Context context, List<JanelaMudanca> janelasMudanca) {
        this.context = context;
        this.janelasMudanca = janelasMudanca;
    }

    @Override
    public int getCount() {
        return janelasMudanca.size();
    }

    @Override
    public Object getItem(int position) {
        return janelasMudanca.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses JanelaMudanca equality, so equal items share the id of the first one.
        return janelasMudanca.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewContainerCell viewContainerCell = new ViewContainerCell();

        if (convertView == null) {
            convertView = vi.inflate(R.layout.home_janela_mudanca_list, null);

            viewContainerCell.arrow = (TextView) convertView.findViewById(R.id.msg_arrow);
            viewContainerCell.descricao = (TextView) convertView.findViewById(R.id.janela_mudanca_descricao);
            viewContainerCell.intervalo = (TextView) convertView.findViewById(R.id.janela_mudanca_intervalo);
            // Captured right after inflation, before any setTextColor call, so it holds the
            // layout's colors rather than gray.
            viewContainerCell.descricaoDefaultColors = viewContainerCell.descricao.getTextColors();

            convertView.setTag(viewContainerCell);

            Log.d(TAG, "convertView == null");

        } else {
            viewContainerCell = (ViewContainerCell) convertView.getTag();
            Log.d(TAG, "convertView != null");
        }

        JanelaMudanca janelaMudanca = janelasMudanca.get(position);

        // Set Arrow
        Drawable arrowIcon = DrawableHelper.getDrawableGovi(context, R.drawable.ic_keyboard_arrow_right_black_24dp);
        // The arrow drawable is fetched again on every bind.
        viewContainerCell.arrow.setBackground(arrowIcon);

        // Set description
        viewContainerCell.descricao.setText(janelaMudanca.getDescricao());

        // Set gray color if closed, restore the original color on recycled views otherwise
        if(janelaMudanca.isEncerrada()) {
            viewContainerCell.descricao.setTextColor(Color.GRAY);
        } else if (viewContainerCell.descricaoDefaultColors != null) {
            viewContainerCell.descricao.setTextColor(viewContainerCell.descricaoDefaultColors);
        }

        // Set date and time
        viewContainerCell.intervalo.setText(janelaMudanca.getIntervalo());

        return convertView;
    }

    private class ViewContainerCell {
        TextView arrow;
        TextView descricao;
        TextView intervalo;
        /**
         * Original description colors from the layout, used to undo the gray on reused rows.
         */
        ColorStateList descricaoDefaultColors;
    }
}
