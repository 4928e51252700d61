/*
 * Bottom sheet offering three actions for one song. Each tap sends the tapped view's id and the
 * song id to an ItemClickListener, then closes the sheet. The caller passes the song id, storage
 * manager and listener through setSongAction before showing it. The middle action's text and icon
 * show whether storage already holds the song. A host context that implements ItemClickListener
 * replaces that listener when the sheet attaches.
 */
package com.elsatia.justinbieber.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.storage.PlaylistStorageManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SongBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = "ActionBottomDialog";
    private ItemClickListener mListener;
    private PlaylistStorageManager storageManager;
    private String songId;

    public static SongBottomDialogFragment newInstance() {
        return new SongBottomDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.action_1).setOnClickListener(this);
        view.findViewById(R.id.action_3).setOnClickListener(this);

        TextView favorite = view.findViewById(R.id.action_2);
        favorite.setOnClickListener(this);

        // Without a storage manager the middle action keeps the text and icon from the layout.
        if (storageManager != null) {
            if (storageManager.getSingleVideo(songId) != null) {
                favorite.setText(getString(R.string.action_remove_playlist));
                favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_pink_24dp, 0, 0, 0);
            } else {
                favorite.setText(getString(R.string.action_add_playlist));
                favorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border_black_24dp, 0, 0, 0);
            }
        }
    }

    /**
     * Must run before the view is created so onViewCreated can check storage; these are plain
     * fields, not arguments, so a fragment recreated by the system starts with them null.
     */
    void setSongAction(String songId, PlaylistStorageManager storageManager, ItemClickListener listener) {
        this.songId = songId;
        this.mListener = listener;
        this.storageManager = storageManager;
    }

    /**
     * Attaching happens after setSongAction when the caller sets it before showing, so a host
     * implementing the interface wins over the listener passed in.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ItemClickListener) {
            mListener = (ItemClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The view id tells the listener which of the three actions was tapped.
        mListener.onActionItemClick(view.getId(), songId);
        dismiss();
    }

    public interface ItemClickListener {
        void onActionItemClick(int itemId, String videoId);
    }
}
