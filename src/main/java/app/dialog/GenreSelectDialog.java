/*
 * Lets the user pick genre tags from a flow layout, passing the full tag list, the initially
 * selected tags and a limit through the arguments. GenreFlowLayout reports count changes back
 * through onTagCountChanged, which relabels the confirm button with the count and the limit. Only
 * the confirm button sets selected. onDismiss then hands the layout's current selection to the
 * listener, and any other way of closing reports nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.view.GenreFlowLayout;

public class GenreSelectDialog extends BaseDialog implements GenreFlowLayout.TagCountListener {
    /**
     * Reset to false on each view creation. It is true only after the confirm button is pressed.
     */
    public boolean selected;
    public int tagLimit;
    public GenreFlowLayout tagLayout;
    public Button selectButton;
    public GenreSelectListener listener;

    public void setGenreSelectListener(GenreSelectListener l) {
        this.listener = l;
    }

    /**
     * currentTags must be non-null, because onCreateView reads its size to label the button
     * initially.
     */
    public static GenreSelectDialog newInstance(Fragment targetFragment, int tagsLimit, ArrayList<String> superTags, ArrayList<String> currentTags) {
        GenreSelectDialog dialog = new GenreSelectDialog();
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        Bundle args = new Bundle();
        args.putInt("KEY_TAGS_LIMIT", tagsLimit);
        args.putStringArrayList("KEY_TAGS", superTags);
        args.putStringArrayList("KEY_TAGS_SELECTED", currentTags);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title and close button belong to the shared frame, so they are set once the activity
        // exists rather than in onCreateView.
        showCloseButton();
        setTitleText(getString(R.string.dialog_select_genre_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyContainer = contentView.findViewById(R.id.Layout_Body);
        View bodyContent = inflater.inflate(R.layout.dialog_select_genre, null);
        bodyContainer.addView(bodyContent);

        Bundle args = getArguments();
        // Defaults to 6 when the caller supplied no limit. It is only used in the button label
        // here.
        tagLimit = args.getInt("KEY_TAGS_LIMIT", 6);
        ArrayList<String> superTags =  args.getStringArrayList("KEY_TAGS");
        ArrayList<String> currentTags = args.getStringArrayList("KEY_TAGS_SELECTED");
        tagLayout = bodyContent.findViewById(R.id.List_Tags);
        tagLayout.setListener(this);
        tagLayout.setTags(superTags);
        tagLayout.setSelectedTags(currentTags);

        selectButton = bodyContent.findViewById(R.id.Button_Select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected = true;
                closeDialog();
            }
        });

        selected = false;
        // Seeds the label from the initial selection; for example, 2 selected with limit 6 gives
        // the format arguments 2 and 6.
        onTagCountChanged(currentTags.size());
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null && selected) {
            listener.onSelected(tagLayout.getSelectedTags());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTagCountChanged(int count) {
        // Uses selectButton, so it needs onCreateView to have assigned the button first.
        selectButton.setText(String.format(getString(R.string.dialog_select_genre_button_confirm), count, tagLimit));
    }

    public interface GenreSelectListener {
        void onSelected(ArrayList<String> tags);
    }
}
