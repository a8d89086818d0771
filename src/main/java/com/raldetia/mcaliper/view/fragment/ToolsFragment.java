package com.raldetia.mcaliper.view.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.MCaliperApplication;
import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.model.dto.Tool;

/**
 * The settings' tool list: the selected tools in the RecyclerView tools_list_fragment. A tapped
 * tool goes to the host activity, which implements OnListFragmentInteractionListener.
 */
public class ToolsFragment extends Fragment {

    private static final int ODD_ROW_COLOR = Color.TRANSPARENT;
    private static final int EVEN_ROW_COLOR = 0x1A808080;

    private OnListFragmentInteractionListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        }
    }

    /**
     * The RecyclerView sits inside the root, because a fragment tag's id replaces the root's id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tools, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.tools_list_fragment);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ToolItemRecyclerViewAdapter(MCaliperApplication.getSelectedTools(), listener,
                ODD_ROW_COLOR, EVEN_ROW_COLOR));
        return root;
    }

    /**
     * Implemented by the host activity; called with the tapped tool and the list's adapter.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Tool tool, ToolItemRecyclerViewAdapter adapter);
    }
}
