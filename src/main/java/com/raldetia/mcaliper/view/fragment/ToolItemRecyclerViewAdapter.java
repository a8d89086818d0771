/*
 * Shows a list of Tool objects as rows with alternating backgrounds, each row giving the tool name
 * (or a prompt or invalid-tool notice) and its type name. getItemCount and getItemViewType make
 * the same Is.empty check on the list: when it holds, there is one row of view type 1, inflated
 * from the empty-item layout and left unbound. Otherwise each position is a Tool row of type 0,
 * filled by the typed onBindViewHolder. A click on a row hands the holder's current Tool and this
 * adapter to the fragment's listener.
 */
package com.raldetia.mcaliper.view.fragment;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Tool;
import com.raldetia.mcaliper.model.dto.ToolType;
import com.raldetia.mcaliper.util.Is;

import java.text.MessageFormat;
import java.util.List;

public class ToolItemRecyclerViewAdapter extends RecyclerView.Adapter {

    private final List mValues;
    private final ToolsFragment.OnListFragmentInteractionListener mListener;
    private int oddRowColor = 0;
    private int evenRowColor = 0;

    public ToolItemRecyclerViewAdapter(List items, ToolsFragment.OnListFragmentInteractionListener listener, int oddRowColor, int evenRowColor) {
        mValues = items;
        mListener = listener;
        this.oddRowColor = oddRowColor;
        this.evenRowColor = evenRowColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // The layout is picked by viewType, which getItemViewType sets from whether the list is
        // empty. Because getItemCount returns 1 for an empty list, one placeholder row is shown.
        if(viewType == 0){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tool_fragment_item, parent, false);
        }
        else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tool_fragment_item_empty, parent, false);
        }

        return new ViewHolder(view);
    }

    // The adapter is raw, so the generic callback delegates to the typed one
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {

        // When the Is.empty check holds, the single placeholder row that getItemCount reports gets
        // no binding and keeps its inflated content.
        if(!Is.empty(mValues)){
            holder.mItem = (Tool) mValues.get(position);
            boolean isValidTool = ((Tool)mValues.get(position)).isValid();
            // The resource is picked for every tool but is only used when isValidTool is false.
            int toolIsInvalidRes = ((Tool)mValues.get(position)).isOnlyMeasUnitInvalid() ? R.string.invalid_tool_sel_unit_with_name : R.string.invalid_tool_with_name;
            String toolName = ((Tool)mValues.get(position)).getName();

            ToolType toolType = ((Tool)mValues.get(position)).getType();
            // A tool with no type shows the configure prompt and a blank type, whatever its name
            // or validity.
            if(toolType != null) {

                // An empty name shows the select-tool prompt. A valid tool shows its name. An
                // invalid one shows its name formatted with MessageFormat into the chosen
                // resource.
                holder.nameView.setText( !Is.empty(toolName) ?  isValidTool ? toolName : MessageFormat.format(holder.mView.getContext().getString(toolIsInvalidRes), toolName)  : holder.mView.getContext().getString(R.string.please_select_tool)  );
                // The color is set in both branches because recycled holders would otherwise keep
                // the red from an earlier invalid tool; defaultColor restores the layout's own
                // color.
                if(!isValidTool) {
                    holder.nameView.setTextColor(Color.RED);
                }
                else{
                    holder.nameView.setTextColor(holder.defaultColor);
                }
                holder.typeView.setText(toolType.getName());
            }
            else{
                holder.nameView.setTextColor(holder.defaultColor);
                holder.nameView.setText(R.string.press_to_configure_tool);
                holder.typeView.setText("");
            }
            // Example: positions 0 and 2 get oddRowColor and positions 1 and 3 get evenRowColor,
            // so the first row counts as odd.
            if((position % 2) == 0){
                holder.mView.setBackgroundColor(oddRowColor);
            }
            else{
                holder.mView.setBackgroundColor(evenRowColor);
            }

            // The listener reads holder.mItem when the click happens, so a recycled holder reports
            // the tool it shows now, not the one it was first bound to.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem, ToolItemRecyclerViewAdapter.this);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return Is.empty(mValues) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return Is.empty(mValues) ? 1 : mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView nameView;
        public int defaultColor;
        public final TextView typeView;
        public Tool mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            nameView = view.findViewById(R.id.item_number);
            // Read once from the freshly inflated view, before any bind turns it red, so binds can
            // return to it.
            defaultColor = nameView.getCurrentTextColor();
            typeView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Appends the current type text, in quotes, to the default holder description.
            return super.toString() + " '" + typeView.getText() + "'";
        }
    }
}
