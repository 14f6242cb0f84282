/*
 * Builds a vertical list widget from a header TextView, a column of row views and a footer
 * TextView. setCellList turns a list of CornerItem entries into rows. It picks each row's
 * background by its position and fills the value area according to the item's valType. Clicks on
 * rows, or on value buttons, reach onClick, which reads the row index from the view's tag and
 * hands it to the registered OnRowClickListener. The update and getter methods find rows by child
 * index in the content column, so an index means the position in the list last given to
 * setCellList.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CornerLayout extends LinearLayout implements View.OnClickListener {

	public interface OnRowClickListener {

		/**
		 * position is the index of the row in the list last passed to setCellList, parsed from the
		 * clicked view's tag.
		 */
		void onRowClick(CornerLayout parent, View row, int position);
	}

	/**
	 * Holds only the row views, in list order, which is what lets the index-based update methods
	 * find a row with getChildAt.
	 */
	private LinearLayout content;
	private OnRowClickListener listener = null;
	private TextView header = null;
	private TextView footer = null;
	/**
	 * Read only while setCellList builds rows, so setShowValue must be called before setCellList
	 * to change what the rows show.
	 */
	private boolean bShowVal = true;

	public CornerLayout(Context context, AttributeSet attrs) {
	    
		super(context, attrs);

		content = new LinearLayout(context, attrs);
		content
		        .setBackgroundResource(R.drawable.shape_corner_list_background);
		content.setOrientation(LinearLayout.VERTICAL);

		// One LayoutParams object is shared by header and footer.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
		        LayoutParams.WRAP_CONTENT);
		header = new TextView(getContext());
		header.setLayoutParams(lp);
		header.setTextSize(18);
		header.setPadding(30, -1, -1, 10);
		header.setTextColor(Color.BLACK);
		footer = new TextView(getContext());
		footer.setLayoutParams(lp);
		footer.setGravity(Gravity.RIGHT);
		footer.setTextSize(18);
		footer.setPadding(30, -1, -1, -1);
		footer.setTextColor(Color.BLACK);

		setOrientation(LinearLayout.VERTICAL);
		addView(header);
		addView(content);
		addView(footer);
	}

	/**
	 * Rebuilds every row from scratch; an empty list leaves only header and footer, which resetAll
	 * then hides if their text is blank.
	 */
	public void setCellList(List<CornerItem> cells) {

		content.removeAllViews();

		for (int i = 0; i < cells.size(); i++) {

			CornerItem cell = cells.get(i);
			View cellView = null;
			// A cell without its own view gets a fresh nerve_corner_cell layout; a supplied view
			// is added as is and must not already have a parent, or addView throws.
			if (cell.getView() == null) {

				cellView = View.inflate(getContext(), R.layout.nerve_corner_cell,
				        null);
			} else {

				cellView = cell.getView();
			}

			if (cellView != null) {

				// The background follows position: with 3 cells the rows get top, middle and
				// bottom; with 2, top and bottom; with 1, the alone shape.
				if (i == 0) {

					if (cells.size() == 1) {

						cellView
						        .setBackgroundResource(R.drawable.shape_corner_list_alone);
					} else {

						cellView
						        .setBackgroundResource(R.drawable.shape_corner_list_top);
					}
				} else {

					// Rows after the first get a one-pixel top margin, leaving a thin gap between
					// rows.
					LayoutParams lp = new LayoutParams(
					        LayoutParams.FILL_PARENT,
					        LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 1, 0, 0);
					cellView.setLayoutParams(lp);

					if (i == cells.size() - 1) {

						cellView
						        .setBackgroundResource(R.drawable.shape_corner_list_bottom);
					} else {

						cellView
						        .setBackgroundResource(R.drawable.shape_corner_list_middle);
					}
				}
				cellView.setClickable(true);
				cellView.setPadding(30, 16, 10, 16);
				cellView.setEnabled(cell.isEnable()); // enable/disable

				TextView title = (TextView) cellView
				        .findViewById(R.id.cell_title);
				// Disabled rows grey their title unless the value is a button (type 2).
				if ((!cell.isEnable())&& (cell.getValType() != 2)) {

					title.setTextColor(Color.GRAY);
				}
				title.setText(cell.getTitle());
				title.setTextSize(18);
				if (bShowVal) {
                    // Value types: 0 shows the value as text, 1 shows a blank run of spaces whose
                    // background is the item's color as a swatch, and 2 shows the value on a
                    // Button that takes its own clicks.
                    switch (cell.getValType()) {
                        case 0:
                            {
                                TextView value = (TextView) cellView
                                        .findViewById(R.id.cell_value);
                                if (!cell.isEnable()) {
                                    value.setTextColor(Color.GRAY);
                                }
                                value.setText(cell.getValue());
                                value.setTextSize(18);
                            }
                            break;
                        case 1:
                            {
                                TextView value = (TextView) cellView
                                        .findViewById(R.id.cell_value);
                                value.setText("            ");
                                value.setBackgroundColor(cell.getBgColor());
                                value.setTextSize(18);
                            }
                            break;
                        case 2:
                            {
                                // For type 2 the layout's cell_value must be a Button, or the cast
                                // throws ClassCastException.
                                Button value = (Button) cellView
                                        .findViewById(R.id.cell_value);
                                value.setText(cell.getValue());
                                value.setTextSize(14);
                                value.setOnClickListener(this);
                                // The button carries the row index as its tag, so onClick can
                                // report the row when the button is pressed.
                                value.setTag(i);
                            }
                            break;
                        default:
                            break;
                    }
				}

				cellView.findViewById(R.id.cell_arrow).setVisibility(
				        cell.isArrow() ? View.VISIBLE : View.GONE); // 箭头
				// Type 2 rows get no row listener or tag, so only their button reports clicks.
				if (cell.getValType() != 2) {
				    cellView.setOnClickListener(this);
				    cellView.setTag(i);
				}
				content.addView(cellView);
			}
		}

		resetAll();
	}

	/**
	 * The header stays visible only until the next setCellList, whose resetAll hides it again if
	 * the text is blank.
	 */
	public void setHeader(String header) {

		this.header.setText(header);
		this.header.setVisibility(View.VISIBLE);
	}

	public void setHeader(String header, int position) {

		setHeader(header);
		this.header.setGravity(position);
	}

	public void hideHeader() {

		header.setVisibility(View.GONE);
	}

	public void setFooter(String footer) {

		this.footer.setText(footer);
		this.footer.setVisibility(View.VISIBLE);
	}

	public void hideFooter() {

		footer.setVisibility(View.GONE);
	}

	public void setShowValue(boolean isShowValue) {
		
		bShowVal = isShowValue;
	}

	/**
	 * index must be a current child of content; otherwise getChildAt returns null and findViewById
	 * throws. The same holds for the other index-based methods.
	 */
	public void updateCellValue(int index, String value) {

		TextView view = (TextView) content.getChildAt(index).findViewById(
		        R.id.cell_value);
		view.setText(value);
	}

	/**
	 * Repaints the swatch used by type 1 rows; invalidate asks for a redraw with the new color.
	 */
	public void updateCellValue(int index, int BgClr) {
		TextView view = (TextView) content.getChildAt(index).findViewById(
                R.id.cell_value);
		view.setBackgroundColor(BgClr);
		view.invalidate();
	}
	
	public String getCellTitle(int index) {
	    
	    TextView tv = (TextView) content.getChildAt(index).findViewById(
                R.id.cell_title);
	    return (String)tv.getText();
	}
	
	public void updateCellTitle(int index, String title) {

		TextView view = (TextView) content.getChildAt(index).findViewById(
		        R.id.cell_title);
		view.setText(title);
	}

	public void updateCellArrow(int index, boolean isShow) {

		content.getChildAt(index).findViewById(R.id.cell_arrow).setVisibility(
		        isShow ? View.VISIBLE : View.GONE); // 箭头
	}
	
	/**
	 * Treats null text, or text that is only whitespace such as "  ", as empty, and hides that
	 * header or footer.
	 */
	public void resetAll() {
		if (header.getText() == null || header.getText().toString().trim().length() == 0) {
			hideHeader();
		}

		if (footer.getText() == null || footer.getText().toString().trim().length() == 0) {
            hideFooter();
        }
	}
	
	public void setOnRowClickListener(OnRowClickListener listener) {

		this.listener = listener;
	}

	/**
	 * The tag read here is set only on views that setCellList registers with this listener, so
	 * every click it receives carries a row index.
	 */
	@Override
	public void onClick(View v) {

		if (listener != null) {

			listener.onRowClick(this, v, Integer.valueOf(v.getTag().toString()));
		}
	}

	/**
	 * Plain data read once by setCellList; changing an item afterwards does not change its row
	 * until setCellList runs again.
	 */
	public static class CornerItem {

		/**
		 * 0 means the value is shown as plain text.
		 */
		private int valType = 0;
		private String title;
		private String value;
		private View view;
		private boolean isArrow;

		public CornerItem(String title) {

			this(title, null, false); // 默认没箭头
		}

		public CornerItem(String title, boolean isArrow) {

			this(title, null, isArrow); // 默认没有值
		}

		public CornerItem(String title, String value, boolean isArrow) {

			this.title = title;
			this.value = value;
			this.isArrow = isArrow;
		}
		
		public void setValType(int type) {
		    
		    valType = type;
		}
		
		public int getValType() {
		    
		    return valType;
		}
      
        /**
         * Used only for type 1 swatches; it defaults to 0.
         */
        private int bg_clr = 0;
		private boolean enable = true;

        public void setBgColor(int clr) {
		    
		    bg_clr = clr;
		}
		
		public int getBgColor() {
		    
		    return bg_clr;
		}
		
		public String getTitle() {

			return title;
		}

		public void setTitle(String title) {

			this.title = title;
		}

		public String getValue() {

			return value;
		}

		public void setValue(String value) {

			this.value = value;
		}

		public boolean isArrow() {

			return isArrow;
		}

		public void setArrow(boolean isArrow) {

			this.isArrow = isArrow;
		}
		
		public View getView() {

			return view;
		}

		public void setView(View view) {

			this.view = view;
		}

		public boolean isEnable() {

			return enable;
		}

		public void setEnable(boolean bEnable) {

			enable = bEnable;
		}

		@Override
		public String toString() {

			// Leaves out valType, enable, bg_clr and view.
			return String.format(
			        "[CornerItem: title=%1$s, value=%2$s, isArrow=%3$s]",
			        title, value, isArrow);
		}
	}
}
