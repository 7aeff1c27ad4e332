/*
 * Binds a list of person-name strings to list rows, each row showing one name. getView inflates a
 * row only when no recycled view is offered. It keeps the row's TextView in a holder stored as the
 * view's tag, so a reused row only needs its text reset.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;

import java.util.List;

public class GroupPersonAdapter extends BaseAdapter {

	List<String> persons;
	Context context;

	public GroupPersonAdapter(Context context, List<String> persons) {
		this.context = context;
		this.persons = persons;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first position holding an equal string, so two identical names both
		// get the id of the earlier one.
		return persons.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewContainerCell viewContainerCell = new ViewContainerCell();

		// The holder created above is used only for a fresh row; a recycled row swaps it for the
		// holder saved in its tag.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.home_group_person_list, null);

			viewContainerCell.personName = (TextView) convertView
					.findViewById(R.id.group_person_name);

			convertView.setTag(viewContainerCell);

			convertView.setBackgroundResource(R.drawable.customshape);
		} else {
			viewContainerCell = (ViewContainerCell) convertView.getTag();
		}

		String person = persons.get(position);

		viewContainerCell.personName.setText(person);
		return convertView;
	}

	/**
	 * Holder kept in each row's tag so reused rows skip the findViewById lookup.
	 */
	private class ViewContainerCell {
		TextView personName;
	}
}
