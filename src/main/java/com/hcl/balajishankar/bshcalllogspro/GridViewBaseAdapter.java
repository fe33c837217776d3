/*
 * Turns three parallel collections (contact names, phone numbers and photo bitmaps) into
 * speed-dial grid cells. The cell at position p shows "(p+1)", the bitmap at index p, and the name
 * and number at index p. getCount uses only the name list, so the phone list and bitmap array must
 * be at least that long.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewBaseAdapter extends BaseAdapter  {
     private Context mContext = null;
     private ArrayList<String> mContactNameList;
     private ArrayList<String> mContactPhoneList;
     private Bitmap[] mImagesList;
     private LayoutInflater mInflater;
     private int mHeight;

     /**
      * Caches a cell's child views so findViewById runs only when a cell is inflated.
      */
     static class GridViewHolder
     {
         TextView speedDialNumber;
         TextView contactName;
         TextView contactPhone;
         ImageView imgContactPhoto;
     }

     public GridViewBaseAdapter (Context context,
                                 ArrayList<String> contactNameList,
                                 ArrayList<String> contactPhoneList,
                                 Bitmap [] imagesList )
     {
         // The lists are stored by reference, so the caller's later changes show up after
         // notifyDataSetChanged.
         this.mContext = context;
         this.mContactNameList = contactNameList ;
         this.mContactPhoneList = contactPhoneList;
         this.mImagesList = imagesList;
         mInflater = LayoutInflater.from(mContext);
         //Height value is the desired height in pixel for the list view item
         final float deviceDensityScale =
                 Resources.getSystem().getDisplayMetrics().density;
         // 150 density-independent pixels converted to pixels, e.g. density 2.0 gives 300.
         mHeight = (int)(150 * deviceDensityScale);

     }

     @Override
     public Object getItem(int position) {
         // Returns the boxed position, not the name or number at that position.
         return position;
     }

     @Override
     public int getCount()
     {
         return mContactNameList.size();
     }

     @Override
     public View getView(int position, View contactView, ViewGroup parent)
     {
         GridViewHolder viewHolder;
         // A recycled cell already carries its holder in the tag; only a new cell is inflated and
         // gets a new holder.
         if (contactView == null) {
             contactView = mInflater.inflate(R.layout.speed_dial_row_view, null);
             viewHolder = new GridViewHolder();

             viewHolder.speedDialNumber = (TextView) contactView.findViewById(R.id.speedDialNumber);
             viewHolder.imgContactPhoto = (ImageView)contactView
                     .findViewById(R.id.imgContactPhoto);
             viewHolder.contactName = (TextView) contactView.findViewById(R.id.contactName);

             viewHolder.contactPhone = (TextView) contactView.findViewById(R.id.contactPhone);

             contactView.setTag(viewHolder);
         } else {
             viewHolder = (GridViewHolder)contactView.getTag();
         }

         // Numbering is one-based, so position 0 shows "(1)".
         viewHolder.speedDialNumber.setText("(" + String.valueOf(position + 1) + ")");
         viewHolder.imgContactPhoto.setImageBitmap(mImagesList[position]);
         viewHolder.contactName.setText(mContactNameList.get(position));
         viewHolder.contactPhone.setText(mContactPhoneList.get(position));

         return contactView;
     }

     @Override
     public long getItemId(int position) {
         return position;
     }
}
