/*
 * Backs a multiple-choice list in which each row shows a checkbox with the choice text and an
 * optional description. Selection lives in a SparseBooleanArray keyed by row position and is
 * changed only through toggleSelection. That method also applies exclusive choices: picking an
 * exclusive choice clears all others, and picking a normal choice clears a selected exclusive one.
 * Selected values are read back either as a list or as one colon-joined string.
 */
package com.lorvirix.axon.model.researchstack.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;

import java.util.ArrayList;
import java.util.List;

public class TextChoiceMultipleAdapter extends RecyclerView.Adapter<TextChoiceMultipleAdapter.ChoiceHolder> {

    public List<MDChoice<String>> choiceList;
    /**
     * Keys are the row positions of selected choices. Only true values are ever stored, so size()
     * equals the number of selected rows.
     */
    public SparseBooleanArray selectedItems;
    public Context context;
    /**
     * True while the selection is a single exclusive choice. It tells toggleSelection to clear
     * that choice when a normal choice is picked.
     */
    public boolean exclusiveSelected;

    public int checkboxColor;
    public int textColor;
    public int descriptionColor;

    public TextChoiceMultipleAdapter(Context context, List<MDChoice<String>> choiceList, int checkboxColor, int textColor, int descriptionColor) {
        this.choiceList = choiceList;
        this.context = context;
        selectedItems = new SparseBooleanArray();
        this.checkboxColor = checkboxColor;
        this.textColor = textColor;
        this.descriptionColor = descriptionColor;
    }

    /**
     * Empties the selection and rebinds every row, so all visible checkboxes are unticked.
     */
    private void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return choiceList.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so values come out in row order, not
     * in the order they were picked.
     */
    public List<String> getSelectedValues() {
        List<String> results = new ArrayList<>(getSelectedItemCount());
        for (int i = 0; i < getSelectedItemCount(); i++) {
            results.add(choiceList.get(selectedItems.keyAt(i)).getValue());
        }
        return results;
    }

    public String getSelectedValuesAsResult() {
        String result = "";
        if (getSelectedItemCount() > 0) {
            StringBuilder listOfValues = new StringBuilder();
            for (int i = 0; i < getSelectedItemCount(); i++) {
                listOfValues.append(choiceList.get(selectedItems.keyAt(i)).getValue()).append(":");
            }
            // Drops the trailing separator. For example, rows 0 and 2 with values "a" and "c"
            // build "a:c:" and return "a:c". With nothing selected, the initial result is returned
            // unchanged.
            result = listOfValues.deleteCharAt(listOfValues.length() - 1).toString();
        }
        return result;
    }

    /**
     * Toggle the selection state of an item.
     *
     * If the item was the last one in the selection and is unselected, the selection is emptied.
     *
     * @param position Position of the item to toggle the selection state
     */
    public void toggleSelection(int position) {
        // If the row is already selected, it is deselected. If it was the exclusive choice, the
        // exclusive flag is reset.
        if (selectedItems.get(position, false)) {
            if (choiceList.get(position).isExclusive()) {
                exclusiveSelected = false;
            }
            selectedItems.delete(position);
        } else {
            // Picking an exclusive choice wipes every other selection first, so it ends up as the
            // only key in selectedItems.
            if (choiceList.get(position).isExclusive()) {
                if(getItemCount() > 0) {
                    clearSelections();
                }
                exclusiveSelected = true;
                selectedItems.put(position, true);
            } else {
                // Picking a normal choice while an exclusive one is selected drops the exclusive
                // one; otherwise normal choices add to the selection. For example, with rows 1 and
                // 3 selected, tapping exclusive row 4 leaves only 4, and then tapping row 1 leaves
                // only 1.
                if (exclusiveSelected) {
                    clearSelections();
                    exclusiveSelected = false;
                }
                selectedItems.put(position, true);
            }
        }
        // Rebinds the toggled row so its checkbox matches selectedItems. Any rows cleared above
        // were already rebound by clearSelections.
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        final MDChoice<String> option = choiceList.get(position);
        holder.checkbox.setText(option.getText());
        holder.checkbox.setTextColor(textColor);
        CompoundButtonCompat.setButtonTintList(holder.checkbox, ColorStateList.valueOf(checkboxColor));
        // Rows are recycled, so the description is cleared when the choice has none; otherwise it
        // would keep an earlier row's text.
        if (option.getDetailText() != null) {
            holder.description.setText(option.getDetailText());
            holder.description.setTextColor(descriptionColor);

        } else {
            holder.description.setText(null);
        }
        // The checked state comes only from selectedItems, not from the widget's own state.
        holder.checkbox.setChecked(selectedItems.get(position, false));
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.md_layout_text_choice_row_multiple, parent, false);
        return new ChoiceHolder(view);
    }

    public static class ChoiceHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox;
        public TextView description;

        public ChoiceHolder(final View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.choice_checkbox);
            // The checkbox cannot toggle itself on tap. Its state is set from selectedItems at
            // bind time, so changing it requires a toggleSelection call.
            checkbox.setClickable(false);
            description = itemView.findViewById(R.id.choice_description);
        }
    }
}
