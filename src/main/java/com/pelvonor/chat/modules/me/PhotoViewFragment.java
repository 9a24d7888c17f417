package com.pelvonor.chat.modules.me;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;

/**
 * One page of the photo viewer: the image at the given URL, fitted to the screen, with animated
 * images (GIF, animated WebP) playing. A tap on the image closes the viewer.
 */
public class PhotoViewFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static PhotoViewFragment newInstance(String url) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        SimpleDraweeView imageView = view.findViewById(R.id.photo_view_image);
        String url = getArguments() == null ? null : getArguments().getString(ARG_URL);
        if (url != null) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(url))
                    .setAutoPlayAnimations(true)
                    .setOldController(imageView.getController())
                    .build();
            imageView.setController(controller);
        }
        imageView.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.supportFinishAfterTransition();
            }
        });
        return view;
    }
}
