/*
 * Each row is inflated once from home_incident_history_list. Its four text fields are cached in a
 * holder on the view's tag and filled again from the IncidentHistory at the requested position.
 * The posted date is turned into text by TimeHelper.dateToString, so its format is decided there.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.IncidentHistory;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.List;

/**
 * Lists an incident's history entries: person, posted date, owner group and detail text.
 */
public class IncidentHistoryAdapter extends BaseAdapter {

	List<IncidentHistory> incidentHistories;
	Context context;

	public IncidentHistoryAdapter(Context context, List<IncidentHistory> incidentHistories) {
		this.context = context;
		this.incidentHistories = incidentHistories;
	}

	@Override
	public int getCount() {
		return incidentHistories.size();
	}

	@Override
	public Object getItem(int position) {
		return incidentHistories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Relies on IncidentHistory equality, so repeated equal entries share the id of the first
		// one.
		return incidentHistories.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewContainerCell viewContainerCell = new ViewContainerCell();

		// The rounded background is applied only on a fresh inflation because it is the same for
		// every row; reused rows already carry it.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.home_incident_history_list, null);

			viewContainerCell.personName = (TextView) convertView.findViewById(R.id.incident_history_person);
			viewContainerCell.postedDate = (TextView) convertView.findViewById(R.id.incident_history_posteddate);
			viewContainerCell.group = (TextView) convertView.findViewById(R.id.incident_history_group);
			viewContainerCell.detail = (TextView) convertView.findViewById(R.id.incident_history_detail);

			convertView.setTag(viewContainerCell);

			convertView.setBackgroundResource(R.drawable.customshape);

		} else {
			viewContainerCell = (ViewContainerCell) convertView.getTag();
		}

		IncidentHistory incidentHistory = incidentHistories.get(position);

		// All four fields are overwritten on each bind, so recycled rows keep no text from the
		// previous entry.
		viewContainerCell.personName.setText(incidentHistory.getPersonName());
		viewContainerCell.postedDate.setText(TimeHelper.dateToString(incidentHistory.getPostedDate()));
		viewContainerCell.group.setText(incidentHistory.getOwnerGroup());
		viewContainerCell.detail.setText(incidentHistory.getDetail());

		return convertView;
	}

	/**
	 * Holder kept in the row's tag so rebinds avoid repeated lookups.
	 */
	private class ViewContainerCell {
		TextView personName;
		TextView postedDate;
		TextView group;
		TextView detail;
	}

}
