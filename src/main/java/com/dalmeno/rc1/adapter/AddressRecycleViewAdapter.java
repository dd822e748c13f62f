/*
 * Shows a route's points, taken from the fragment's point list, as editable address rows with
 * autocomplete, and writes every edit, delete, add and drag straight back into that list. The
 * row's place sets its role: the first row is the green start with a my-location or delete button,
 * middle rows are blue with delete, and the last row shows a plus button that adds a point. The
 * right button's integer tag, set during binding, picks what its click does. Drag moves swap list
 * entries and record the move distance in itemsDelta; when the touch ends, the view holder either
 * reports a finished drag or centres the map on that row's coordinate.
 */
package com.dalmeno.rc1.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.rc1.fragment.RoutesFragment;
import com.dalmeno.rc1.models.AddressAutoCompleteAdapter;
import com.dalmeno.rc1.models.DelayAutoCompleteTextView;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.recycleviewhelper.ItemTouchHelperAdapter;
import com.dalmeno.rc1.recycleviewhelper.ItemTouchHelperViewHolder;
import com.dalmeno.rc1.utils.AppConstants;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.Collections;

import org.mapsforge.core.model.LatLong;

public class AddressRecycleViewAdapter extends RecyclerView.Adapter<AddressRecycleViewAdapter.ItemViewHolder>
		implements ItemTouchHelperAdapter {

	/**
	 * Owns the point list; the adapter changes it in place and asks the fragment to recompute the
	 * route through updatePoints.
	 */
	private RoutesFragment fragment;
	private int itemsDelta = 0;

	public AddressRecycleViewAdapter(RoutesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemDismiss(int position) {
		fragment.getPoints().remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Holds the distance of the latest move step; zero means the press ended without moving,
		// which onItemClear treats as a tap.
		itemsDelta = Math.abs(fromPosition - toPosition);
		if (itemsDelta > 0) {
			Collections.swap(fragment.getPoints(), fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
		return true;
	}

	@Override
	public void onItemMoved() {
	}

	@Override
	public int getItemCount() {
		return fragment.getPoints().size();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigator_activity_address_listview_item, parent, false);
		return new ItemViewHolder(v, this);
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, final int position) {
		// Once the first row's text is cleared, its right button goes back from delete to
		// my-location.
		if (position == 0) {
			holder.acTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					if (String.valueOf(holder.acTextView.getHint()).equals(fragment.getActivity().getResources().getString(R.string.addres_list_first_actv_hint)) && editable.length() == 0) {
						holder.rightBtn.setImageResource(R.drawable.address_list_item_mylocation_btn_state_list);
						holder.rightBtn.setTag(AppConstants.MYLOCATION_BTN_TAG);
						holder.rightBtn.setContentDescription(fragment.getResources().getString(R.string.settings_my_location));
					}
				}
			});
		}
		if (position == 0) {
			holder.circleBtn.setImageResource(R.drawable.ico_route_circle_green);
			holder.rightBtn.setVisibility(View.VISIBLE);
			if (fragment.getPoints().get(position).getAddress().isEmpty()) {
				holder.rightBtn.setImageResource(R.drawable.address_list_item_mylocation_btn_state_list);
				holder.rightBtn.setTag(AppConstants.MYLOCATION_BTN_TAG);
				holder.rightBtn.setContentDescription(fragment.getResources().getString(R.string.settings_my_location));
				holder.acTextView.setHint(R.string.addres_list_first_actv_hint);
			} else {
				holder.rightBtn.setImageResource(R.drawable.address_list_item_delete_btn_state_list);
				holder.rightBtn.setTag(AppConstants.DELETE_BTN_TAG);
				holder.rightBtn.setContentDescription(fragment.getResources().getString(R.string.address_list_delete_point));
				holder.acTextView.setHint(R.string.addres_list_first_actv_hint);

			}
			holder.dividerTV.setBackgroundResource(R.color.divider_gray);
		} else if (position > 0 && position < fragment.getPoints().size() - 1) {
			holder.circleBtn.setImageResource(R.drawable.ico_route_circle_blue);
			holder.rightBtn.setImageResource(R.drawable.address_list_item_delete_btn_state_list);
			holder.rightBtn.setTag(AppConstants.DELETE_BTN_TAG);
			holder.rightBtn.setContentDescription(fragment.getResources().getString(R.string.address_list_delete_point));
			holder.rightBtn.setVisibility(View.VISIBLE);
			holder.acTextView.setHint(R.string.addres_list_second_actv_hint);
			holder.dividerTV.setBackgroundResource(R.color.divider_gray);
		} else if (position > 0 && position == getItemCount() - 1) {
			holder.circleBtn.setImageResource(R.drawable.ico_route_orange_green);
			holder.rightBtn.setVisibility(View.VISIBLE);
			holder.rightBtn.setImageResource(R.drawable.address_list_item_plus_btn_state_list);
			holder.rightBtn.setTag(AppConstants.PLUS_BTN_TAG);
			holder.rightBtn.setContentDescription(fragment.getResources().getString(R.string.address_list_add_point));
			holder.acTextView.setHint(R.string.addres_list_second_actv_hint);
			holder.dividerTV.setBackgroundResource(R.color.white);
		}
		// Kept on the holder so that onItemClear can read this point's coordinate after a drag
		// ends.
		holder.slo = fragment.getPoints().get(position);
		holder.acTextView.setText(fragment.getPoints().get(position).getAddress());
		holder.acTextView.setThreshold(2);
		holder.acTextView.setAdapter(new AddressAutoCompleteAdapter(fragment.getActivity(), holder));
		holder.acTextView.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Hides any suggestion list that setting the text above may have opened.
		holder.acTextView.dismissDropDown();
		holder.acTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				SearchListObject cityInfo = (SearchListObject) adapterView.getItemAtPosition(i);

				// Replaces the point at the position captured when the row was bound with the
				// chosen suggestion, then rebinds every row so the button roles update.
				fragment.getPoints().set(position, cityInfo);
				InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(holder.acTextView.getWindowToken(), 0);
				imm.hideSoftInputFromInputMethod(holder.acTextView.getWindowToken(), 0);
				fragment.updatePoints();

				AddressRecycleViewAdapter.this.notifyDataSetChanged();
			}
		});
		// Returning false lets the touch go on to the view, while ACTION_DOWN starts a drag of
		// this row right away.
		holder.circleBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
					fragment.onStartDrag(holder);
				}
				return false;
			}
		});
		holder.rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch ((Integer) view.getTag()) {
					case AppConstants.DELETE_BTN_TAG:
						SearchListObject point = fragment.getPoints().get(position);

						// Keeps at least two rows: with points [A, B], deleting A gives [empty, B]
						// rather than a one-row list.
						if (position == 0 && fragment.getPoints().size() == 2) {
							fragment.getPoints().set(0, new SearchListObject());
						} else if (position == 1 && fragment.getPoints().size() == 2) {
							fragment.getPoints().set(1, new SearchListObject());
						} else {
							fragment.getPoints().remove(position);
						}
						// The route is recomputed only if the removed point had a location;
						// deleting an empty row just redraws.
						if (point.getCoordinate() != null) {
							fragment.updatePoints();
						}
						notifyDataSetChanged();
						break;
					case AppConstants.PLUS_BTN_TAG:
						holder.dividerTV.setBackgroundResource(R.color.gray);
						// The new empty point becomes the last row, and after the rebind the
						// former last row turns into a middle row with a delete button.
						fragment.getPoints().add(new SearchListObject());

						notifyDataSetChanged();
						break;
					case AppConstants.MYLOCATION_BTN_TAG:
						fragment.getGPSLocation();
						break;

				}

			}
		});

		//for loading progress icon
		holder.setProgressBarVisibility(fragment.getPoints().get(position).isLoading());
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		public final ImageButton circleBtn, rightBtn;
		public final TextView dividerTV;
		public SearchListObject slo;
		public final DelayAutoCompleteTextView acTextView;
		public final ProgressBar progressBar;
		public final AddressRecycleViewAdapter adapter;

		/**
		 * Keeps the adapter so that onItemClear can read and reset the shared itemsDelta and reach
		 * the fragment.
		 */
		public ItemViewHolder(final View itemView, AddressRecycleViewAdapter adapter) {
			super(itemView);
			circleBtn = (ImageButton) itemView.findViewById(R.id.address_listview_item_circle_btn);
			rightBtn = (ImageButton) itemView.findViewById(R.id.address_listview_item_right_btn);
			acTextView = (DelayAutoCompleteTextView) itemView.findViewById(R.id.navigator_autocomplete_textview);
			dividerTV = (TextView) itemView.findViewById(R.id.address_listview_item_divider_tv);
			progressBar = (ProgressBar) itemView.findViewById(R.id.address_listview_item_circle_btn_spinner);

			this.adapter = adapter;
		}

		@Override
		public void onItemSelected() {

		}

		public void setProgressBarVisibility(boolean status) {
			if (status) {
				progressBar.setVisibility(View.VISIBLE);
				circleBtn.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				circleBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onItemClear() {
			// Example: a row dragged from index 2 to 1 leaves itemsDelta at 1 and ends the drag; a
			// press with no move centres the map on the point, with y as latitude and x as
			// longitude.
			if (adapter.itemsDelta > 0) {
				adapter.fragment.onFinishDrag();
			} else if (slo != null) {
				Coordinate coordinate = slo.getCoordinate();
				if (coordinate != null) {
					adapter.fragment.setAddressInCenter(new LatLong(coordinate.y, coordinate.x));
				}
			}
			adapter.itemsDelta = 0;
		}
	}
}
