/*
 * Backs a search-results list that mixes section headers with contact rows, picking the row kind
 * per item from isSection(). Contact rows show the name, primary phone and phone type, and color
 * the matched character range of either the name or the phone with a highlight color chosen from
 * the saved theme. Photos come from a map of bitmaps keyed by contact id. The first time a contact
 * is drawn it gets a round letter placeholder in that map, and a background task queries the
 * contacts provider for its photo. When a photo is found the task replaces the map entry and
 * refreshes the list, so the row redraws with the real photo cropped to a circle.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ContactSearchAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    static class ContactHolder {
        ImageView imgPhoto;
        TextView txtViewContactName;
        TextView txtViewPhoneNumber;
        TextView txtViewPhoneType;
    }

    static class HeaderItemHolder {
        TextView txtHeaderText;
    }

    private LayoutInflater mInflater;
    private ArrayList<BaseListItem> mContactArrayList = null;
    private Context mContext = null;
    private Bitmap mDefaultBitmap1 = null, mDefaultBitmap2 = null, mDefaultBitmap3 = null, mDefaultBitmap4 = null;
    /**
     * Keyed by contact id. An entry is added the first time a contact row is bound, so an id that
     * is already present never starts another photo load.
     */
    private HashMap<String, Bitmap> mImagesMap = null;
    /**
     * The photo size is a square, one tenth of the screen's shorter side in practice. For example,
     * on a 1080x1920 screen portrait gives 1080/10 = 108 and landscape gives 1080/10 = 108.
     */
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    /**
     * Stays 0 if the stored theme name matches none of the cases below.
     */
    private int mColorHighlight;
    private String mAppTheme;

    public ContactSearchAdapter(Context context, ArrayList<BaseListItem> contacts) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mContactArrayList = contacts;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mBitmapWidth = dm.widthPixels / 10;
        mBitmapHeight = mBitmapWidth;

        int orientation = context.getResources().getConfiguration().orientation;
        if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            mBitmapHeight = dm.heightPixels / 10;
            mBitmapWidth = mBitmapHeight;
        }

        mDefaultBitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_mustard);
        mDefaultBitmap1 = Bitmap.createScaledBitmap(mDefaultBitmap1, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_green);
        mDefaultBitmap2 = Bitmap.createScaledBitmap(mDefaultBitmap2, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap3 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_blue);
        mDefaultBitmap3 = Bitmap.createScaledBitmap(mDefaultBitmap3, mBitmapWidth, mBitmapHeight, true);
        mDefaultBitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_grey);
        mDefaultBitmap4 = Bitmap.createScaledBitmap(mDefaultBitmap4, mBitmapWidth, mBitmapHeight, true);
        mImagesMap = new HashMap<>();

        SharedPreferences prefTheme = mContext.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        // Falls back to "Light", and so to blue, when no theme has been saved.
        mAppTheme = prefTheme.getString("AppTheme", "Light");

        switch (mAppTheme) {
            case "Light": {
                mColorHighlight = Color.BLUE;
                break;
            }
            case "Dark": {
                mColorHighlight = ContextCompat.getColor(context, R.color.darkblue);
                break;
            }
            case "Light_Teal": {
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryTeal);
                break;
            }
            case "Light_Purple": {
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryPurple);
                break;
            }
            case "Light_Pink": {
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryPink);
                break;
            }
            case "Light_Indigo": {
                mColorHighlight = ContextCompat.getColor(context, R.color.colorPrimaryIndigo);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mContactArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return mContactArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Headers and contacts use separate recycle pools, so a recycled view's tag always matches
        // the holder type that getView casts it to.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // getView branches on this same value, so the item's class must agree with it: a section
        // item must be a HeaderListItem and any other item a BaseContact.
        return mContactArrayList.get(position).isSection() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int rowType = getItemViewType(position);

        if (rowType == TYPE_SEPARATOR) {
            HeaderItemHolder headerItemHolder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_group_contact, null);
                headerItemHolder = new HeaderItemHolder();
                headerItemHolder.txtHeaderText = convertView.findViewById(R.id.lblListHeader);
                headerItemHolder.txtHeaderText.setTypeface(null, Typeface.BOLD);
                convertView.setTag(headerItemHolder);
            } else
                headerItemHolder = (HeaderItemHolder)convertView.getTag();

            // Each time a header is bound, its click and long-click handling is reset, so a header
            // row carries no contact action.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);

            HeaderListItem headerListItem = (HeaderListItem)mContactArrayList.get(position);
            headerItemHolder.txtHeaderText.setText(headerListItem.getTitle());
        }
        else {
            ContactHolder contactHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.contacts_search_view, null);

                contactHolder = new ContactHolder();
                contactHolder.imgPhoto = convertView.findViewById(R.id.icon);
                contactHolder.txtViewContactName = convertView.findViewById(R.id.contactName);
                contactHolder.txtViewPhoneNumber = convertView.findViewById(R.id.contactPhone);
                contactHolder.txtViewPhoneType = convertView.findViewById(R.id.phoneType);
                convertView.setTag(contactHolder);
            } else
                contactHolder = (ContactHolder)convertView.getTag();

            BaseContact contact = (BaseContact)mContactArrayList.get(position);
            String contactId = contact.GetId();

            // Photo
            Bitmap bitmap = mImagesMap.get(contactId);
            if( bitmap != null ) {
                Bitmap roundedBitmap = GetCircleBitmap(bitmap);
                contactHolder.imgPhoto.setImageBitmap(roundedBitmap);
            }
            else {
                // substring(0, 1) needs a non-empty name.
                String letter = contact.GetName().substring(0, 1).toUpperCase();
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .width(mBitmapWidth)
                        .height(mBitmapHeight)
                        .endConfig().buildRound(letter, GetRandomColor());
                contactHolder.imgPhoto.setImageDrawable(drawable);
                // The drawable is rendered into a bitmap and stored. Later binds then reuse the
                // same picture instead of calling GetRandomColor again, which would change the
                // placeholder's color on every scroll.
                Bitmap placeholderBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(placeholderBitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                // Storing the placeholder before the load starts marks this contact as handled, so
                // later binds skip this branch.
                mImagesMap.put(contactId, placeholderBitmap);
                new ContactImage(this).execute(contactId); // Load image

            }

            // Name
            if( contact.GetMatchContactName() ) {
                String name = contact.GetName();
                Spannable spannable = new SpannableString(name);
                int startPosition = contact.GetMatchStartPosition();
                int endPosition = contact.GetMatchEndPosition();
                spannable.setSpan(new ForegroundColorSpan(mColorHighlight), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contactHolder.txtViewContactName.setText(spannable);

                contactHolder.txtViewPhoneNumber.setText(contact.GetPrimaryPhone());
            }
            else  {
                contactHolder.txtViewContactName.setText(contact.GetName());

                String phone = contact.GetPrimaryPhone();
                Spannable spannable = new SpannableString(phone);
                int startPosition = contact.GetMatchStartPosition();
                int endPosition = contact.GetMatchEndPosition();
                spannable.setSpan(new ForegroundColorSpan(mColorHighlight), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contactHolder.txtViewPhoneNumber.setText(spannable);
            }

            // The contact id is kept on the name view so code holding only the row view can
            // recover which contact it shows.
            contactHolder.txtViewContactName.setTag(contactId);
            contactHolder.txtViewPhoneType.setText(contact.GetPhoneType());
        }

        return convertView;
    }

    private int GetRandomColor() {
        // nextInt(5) + 1 yields 1 to 5, so one of the cases always replaces the initial value.
        int rand = new Random().nextInt(5) + 1;
        int color = Color.parseColor("#F26464");

        switch ( rand ) {
            case 1: color = Color.parseColor("#F3AA21");    // Mustard
                break;
            case 2: color = Color.parseColor("#F05151");    // Red
                break;
            case 3: color = Color.parseColor("#24A9B2");    // Teal
                break;
            case 4: color = Color.parseColor("#44A359");    // Green
                break;
            case 5: color = Color.parseColor("#8C6BEA");    // Purple
                break;
        }

        return color;
    }

    /**
     * Draws an opaque oval that fills the bitmap's bounds, then draws the bitmap with SRC_IN. The
     * source pixels are kept only where the oval is, which leaves the corners transparent. The red
     * is only a mask color and is never visible.
     */
    private Bitmap GetCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so the pixels outside the oval end up
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * A non-static inner class, so it reads and writes the outer adapter's size fields, image map
     * and context directly.
     */
    private class ContactImage extends AsyncTask<String, Void, Bitmap> {
        String contactId = "";
        ContactSearchAdapter mAdapter = null;

        public ContactImage(ContactSearchAdapter adapter) {
            this.mAdapter = adapter;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Kept in a field because onPostExecute receives only the bitmap and needs the id to
            // update the right map entry.
            contactId = params[0];
            return LoadBitmap(contactId);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means there was no photo row, no blob, or a null cursor. In that case
            // the placeholder stays in the map.
            if( bitmap != null ) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, mBitmapWidth, mBitmapHeight, true);
                mImagesMap.put(contactId, scaledBitmap);
                mAdapter.notifyDataSetChanged(); // Without this, the image will not be shown on the screen
            }
        }

        private Bitmap LoadBitmap(String contactId) {
            // Long.parseLong requires a numeric contact id and throws inside the background task
            // otherwise.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            // Queries the contact's photo subdirectory for the single PHOTO column. Only the first
            // row's blob is decoded.
            Cursor cursor = mContext.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

            if (cursor == null)
                return null;

            Bitmap photoBitmap = null;

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null)
                        photoBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            } finally {
                // Runs even if reading or decoding throws, so the cursor is not left open.
                cursor.close();
            }

            return photoBitmap;
        }
    }
}
