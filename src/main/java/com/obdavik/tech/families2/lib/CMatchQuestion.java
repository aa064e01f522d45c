/*
 * Supplies a grid widget with one draggable image cell per drawable id in a copied array, each
 * cell sized to the width and height given at construction. getCount reports the array length, and
 * getView reuses or builds a cell whose view id is set to the drawable id at that position, so the
 * id identifies which image a cell shows.
 */
package com.obdavik.tech.families2.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdavik.tech.utils.CDragableImageView;

public class CMatchQuestion extends BaseAdapter {
    private Context m_context;
    private Integer[] m_gridThumbIds;
	private int m_imageWidth;
	private int m_imageHeight;
	 
    public CMatchQuestion(Context c, Integer[] gridThumbIds, int imageWidth, int imageHeight) {
        m_context = c;
        m_imageWidth = imageWidth;
        m_imageHeight= imageHeight;
        // Cloned so later changes to the caller's array do not alter the cells.
        m_gridThumbIds = gridThumbIds.clone();
    }
    
    public int getImageWidth() {
    	return m_imageWidth;
    }
    
    public int getImageHeight() {
    	return m_imageHeight;
    }

    public int getCount() {
        return m_gridThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
    	// A recycled view is reused only if it already shows this position's image, because its id
    	// was set to that drawable id below; otherwise a fresh cell is built.
    	if (convertView != null && convertView.getId() == m_gridThumbIds[position])
    		return convertView;
    	
    	CDragableImageView imageView = new CDragableImageView(m_context);
        imageView.setBackgroundColor(Color.WHITE);
        // Padding is 5% of the cell width, e.g. a 200 px wide cell gets 10 px on each side.
        int padding = 5*m_imageWidth/100;
        imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth,m_imageHeight));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
         
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setBackgroundResource(R.drawable.card_white_4);
        
    	imageView.setImageResource(m_gridThumbIds[position]);

    	imageView.setId(m_gridThumbIds[position]);
    	imageView.m_acceptDrop = true;
    	
        return imageView;
    }
}
