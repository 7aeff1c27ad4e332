/*
 * Binds incidents to list rows that show a classification, a number, a status, a right arrow and a
 * clock image. The incident itself supplies both clock drawables, each built from the given
 * context: a time-usage progress circle and a status icon. Rows are inflated once and reused
 * through a holder kept in the view's tag. Every field is rewritten on each bind.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;

import java.util.List;

public class IncidentAdapter extends BaseAdapter {

	List<Incident> incidents;
	Context context;

	public IncidentAdapter(Context context, List<Incident> incidents) {
		this.context = context;
		this.incidents = incidents;
	}

	@Override
	public int getCount() {
		return incidents.size();
	}

	@Override
	public Object getItem(int position) {
		return incidents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses Incident equality, so two equal incidents report the id of the first one.
		return incidents.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewContainerCell viewContainerCell = new ViewContainerCell();

		// Unlike the group adapters, no rounded background is applied, so rows keep whatever the
		// layout defines.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.home_incident_list, null);

			viewContainerCell.arrow = (TextView) convertView.findViewById(R.id.msg_arrow);

			viewContainerCell.clock = (ImageView) convertView.findViewById(R.id.clock);
			viewContainerCell.classification = (TextView) convertView.findViewById(R.id.incident_classification);
			viewContainerCell.number = (TextView) convertView.findViewById(R.id.incident_number);
			viewContainerCell.status = (TextView) convertView.findViewById(R.id.incident_status);

			convertView.setTag(viewContainerCell);
		} else {
			viewContainerCell = (ViewContainerCell) convertView.getTag();
		}

		Incident incident = incidents.get(position);

		// Set Arrow
		Drawable arrowIcon = DrawableHelper.getDrawableGovi(context, R.drawable.ic_keyboard_arrow_right_black_24dp);
		viewContainerCell.arrow.setBackground(arrowIcon);

        // On an ImageView the background is drawn beneath the image, so the status icon sits on
        // top of the progress circle. Both are reset on every bind so a reused row never shows the
        // previous incident's clock.
        Drawable timeUsageProgress = incident.getTimeUsageProgressCircle(context);
		viewContainerCell.clock.setBackground(timeUsageProgress);
        Drawable statusIcon = incident.getStatusIcon(context);
        viewContainerCell.clock.setImageDrawable(statusIcon);

		viewContainerCell.classification.setText(incident.getClassification());

		viewContainerCell.number.setText(incident.getRiNumber());
		viewContainerCell.status.setText(incident.getStatus());

		return convertView;
	}

	/**
	 * Holder kept in the row's tag; unlike the group adapters it also caches the arrow view.
	 */
	private class ViewContainerCell {
		TextView arrow;
		ImageView clock;
		TextView classification;
		TextView number;
		TextView status;
	}
}
