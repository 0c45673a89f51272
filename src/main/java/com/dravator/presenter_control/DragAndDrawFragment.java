/*
 * Hosts the drawing view and passes colour, size, path, clear, undo and erase requests on to it.
 * Pen colour and width are saved with the instance state and restored when the view is built
 * again; the strokes are not. Each method needs onCreateView to have run, since mView is set
 * there.
 */
package com.dravator.presenter_control;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DragAndDrawFragment extends Fragment{

    private static final String TAG = "DragAndDrawFragment";
    private static final String DRAW_COLOR = "draw_color";
    private static final String DRAW_SIZE = "draw_size";
    private BoxDrawingView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drag_and_draw, container, false);
        mView = view.findViewById(R.id.draw_interface);
        if(savedInstanceState != null){
            // onSaveInstanceState always writes both keys together, so both are present here.
            setDrawColor(savedInstanceState.getInt(DRAW_COLOR));
            setDrawSize(savedInstanceState.getFloat(DRAW_SIZE));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DRAW_COLOR, mView.getDrawPaint());
        outState.putFloat(DRAW_SIZE, mView.getDrawSize());
    }

    public void setDrawColor(int color){
        mView.setDrawPaint(color);
    }

    public void setDrawSize(float size){
        mView.setDrawSize(size);
    }

    public void drawPath(ArrayList<PointF> path){
        mView.drawPath(path);
    }

    public void clear() {
        mView.setDrawingCacheEnabled(false);
        // Passing the current size as both new and old size makes the view allocate a fresh empty
        // bitmap; at width and height 0 it returns early and keeps the old one.
        mView.onSizeChanged(
                mView.getWidth(),
                mView.getHeight(),
                mView.getWidth(),
                mView.getHeight()
        );
        // Without this, a later undo would redraw the cleared strokes from the stored path list.
        mView.clearPath();
        mView.invalidate();
        mView.setDrawingCacheEnabled(true);
    }

    /*
    Undo function
     */
    public void undo(){
        mView.undo();
    }

    public void notErase() {
        mView.notErase();
    }

    public void erase(){
        mView.erase();
    }

}
