/*
 * Shows a background image, starting with the whiteboard drawable and later replaced by a bitmap
 * or a URI. Only a URI survives recreation: it is kept as a string, saved in onSaveInstanceState
 * and applied again in onCreateView.
 */
package com.dravator.presenter_control;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BackImageFragment extends Fragment{
    private static final String IMAGE_URI = "image_uri";
    private ImageView mImageView;
    private String mUriString;
    private Uri mImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_back_image, container, false);
        mImageView = view.findViewById(R.id.back_image_view);
        // Set first so that a restored URI below replaces it.
        mImageView.setImageResource(R.drawable.whiteboard);

        if(savedInstanceState != null){
            mUriString = savedInstanceState.getString(IMAGE_URI);
            // Null when no URI had been set before the state was saved.
            if(mUriString != null) {
                mImage = Uri.parse(mUriString);
                setImageUri(mImage);
            }
        }

        return view;
    }

    /**
     * Sets the image to supplied bitmap
     */
    public void setImageBmp(Bitmap b){
        // Leaves mImage and mUriString alone, so getImage and the saved state still give the last
        // URI.
        mImageView.setImageBitmap(b);
        mImageView.invalidate();
    }

    /**
     * Needs onCreateView to have run, since mImageView is assigned there.
     */
    public void setImageUri(Uri uri){
        mUriString = uri.toString();
        mImageView.setImageURI(uri);
        mImageView.invalidate();
        mImage = uri;
    }

    public Uri getImage() {
        return mImage;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_URI, mUriString);
    }
}
