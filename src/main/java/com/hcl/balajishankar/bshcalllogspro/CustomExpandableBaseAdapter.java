/*
 * Backs an expandable call-log list in which each group is a header string and its children are
 * SearchResults rows, grouped either by date or by phone number depending on mGroupByDate.
 * getChildView and getGroupView bind rows and headers, and on a cache miss they start background
 * tasks that look up a number's contact id, name, phone type and photo. Those tasks fill the
 * adapter's hash maps in onPostExecute and call notifyDataSetChanged, so the rows are bound again
 * from the cache. Selection is kept both as a checked flag on each SearchResults and in
 * mSearchResultsList, and the toggle, check-all and clear methods keep the two in step. Icons are
 * square bitmaps sized from the screen in the constructor and cropped to circles.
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
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Theme colours, icon size and the group-total preference are read once in the constructor, so a
 * change to them only shows in a newly created adapter.
 */
public class CustomExpandableBaseAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<String> mListDataHeader; // header titles
    /**
     * Child rows keyed by the header title, so every entry of mListDataHeader is expected to have
     * a list here for getChild to work.
     */
    private HashMap<String, ArrayList<SearchResults>> mListDataChild;
    private LayoutInflater mInflater;
    /**
     * Icon bitmaps keyed by contact id; an entry may hold a drawn letter placeholder until the
     * real photo arrives from ContactImage.
     */
    private HashMap<String, Bitmap> mImagesMap;
    /**
     * The first, second and fourth maps are keyed by phone number and filled together by
     * ContactLookupAsync; mHeaderNamesMap is also keyed by number but only serves group headers
     * when grouping by number.
     */
    private HashMap<String, String> mContactIdsMap, mContactNamesMap, mHeaderNamesMap, mContactPhoneTypesMap ;

    /**
     * Default icons already scaled to mBitmapWidth by mBitmapHeight, used for rows with no known
     * contact.
     */
    private Bitmap mDefaultBitmap1 = null, mDefaultBitmap2 = null, mDefaultBitmap3 = null, mDefaultBitmap4 = null;

    private SharedPreferences mAppSharedPrefs;
    private int mBitmapWidth = 0, mBitmapHeight = 0;
    /**
     * Colour of the text span that marks a search match; it stays 0 when the theme name is not
     * recognised.
     */
    private int mColorHighlight;

    /**
     * Background colour of a checked row; it also stays 0 for an unknown theme.
     */
    private int mColorListItemSelected = 0;

    /**
     * mGroupByDate true means date groups with the contact name as row heading; false means one
     * group per number with the number as heading.
     */
    private boolean mGroupByDate = true, mShowGroupTotals = false;

    /**
     * Rows the user has checked, in the order they were checked.
     */
    private ArrayList<SearchResults> mSearchResultsList = null;

    private String mAppTheme = "Light";

    // constructor
    public CustomExpandableBaseAdapter(Context context, List<String> listDataHeader, HashMap<String, ArrayList<SearchResults>> listChildData) {

        int lTypeAppTheme;

        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
        mInflater = LayoutInflater.from(context);
        mImagesMap = new HashMap<>();
        mContactIdsMap = new HashMap<>();
        mContactNamesMap = new HashMap<>();
        mHeaderNamesMap = new HashMap<>();
        mContactPhoneTypesMap = new HashMap<>();
        mSearchResultsList = new ArrayList<>();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Icon side is a tenth of the screen width, e.g. 1080 px wide in portrait gives 108 x 108.
        mBitmapWidth = dm.widthPixels / 10;
        mBitmapHeight = mBitmapWidth;

        // In landscape a tenth of the height is used instead, so the icon stays about the same
        // size when the device is turned.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBitmapHeight = dm.heightPixels / 10;
            mBitmapWidth = mBitmapHeight;
        }

        final Bitmap sourceBitmap1 = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.photo_mustard);
        mDefaultBitmap1 = Bitmap.createScaledBitmap(sourceBitmap1, mBitmapWidth, mBitmapHeight, true);

        final Bitmap sourceBitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.photo_green);
        mDefaultBitmap2 = Bitmap.createScaledBitmap(sourceBitmap2, mBitmapWidth, mBitmapHeight, true);

        final Bitmap sourceBitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.photo_blue);
        mDefaultBitmap3 = Bitmap.createScaledBitmap(sourceBitmap3, mBitmapWidth, mBitmapHeight, true);

        final Bitmap sourceBitmap4 = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.photo_grey);
        mDefaultBitmap4 = Bitmap.createScaledBitmap(sourceBitmap4, mBitmapWidth, mBitmapHeight, true);

        // Re-set here because the bitmap setup above does not change it; callers switch modes
        // through SetGroupByDate.
        mGroupByDate = true;

        mAppSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mShowGroupTotals = mAppSharedPrefs.getBoolean("pref_key_group_total", false);

        SharedPreferences ThemePrefs = context.getSharedPreferences("com.hcl.bshcalllogspro.theme", Context.MODE_PRIVATE);
        mAppTheme = ThemePrefs.getString("AppTheme", "Light" );

        // The theme name is first mapped to a number, and the second switch picks the colours; a
        // name not listed gives -1 and falls through to the empty default.
        switch (mAppTheme){
            case "Light": lTypeAppTheme = 0;
                break;
            case "Dark" : lTypeAppTheme = 1;
                break;
            case "Light_Teal": lTypeAppTheme = 2;
                break;
            case "Light_Purple": lTypeAppTheme = 3;
                break;
            case "Light_Pink": lTypeAppTheme = 4;
                break;
            case "Light_Indigo": lTypeAppTheme = 5;
                break;
            default: lTypeAppTheme = -1;
        }

        switch (lTypeAppTheme) {
            case 0:  mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.blue_50);
                mColorHighlight = Color.BLUE;
                break;
            case 1:  mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.listItemSelectedColorDark);
                mColorHighlight = ContextCompat.getColor(context,
                        R.color.darkblue);
                break;
            case 2:   mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.teal_100);
                mColorHighlight = ContextCompat.getColor(context,
                        R.color.colorPrimaryTeal);
                break;
            case 3:   mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.purple_100);
                mColorHighlight = ContextCompat.getColor(context,
                        R.color.colorPrimaryPurple);
                break;
            case 4:   mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.pink_100);
                mColorHighlight = ContextCompat.getColor(context,
                        R.color.colorPrimaryPink);
                break;
            case 5:  mColorListItemSelected =   ContextCompat.getColor(context,
                    R.color.indigo_100);
                mColorHighlight = ContextCompat.getColor(context,
                        R.color.colorPrimaryIndigo);
                break;
            default:

        }
    }

    /**
     * Only stores the flag; the new grouping shows when the list is bound again.
     */
    public void SetGroupByDate (boolean GroupByDate){
        mGroupByDate = GroupByDate;
    }

    public boolean GetGroupByDate () {
        return mGroupByDate;
    }

    /**
     * Looks the group's header up first, then indexes that header's child list; both positions
     * must be in range.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions, which matches hasStableIds returning false since removals
        // shift them.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Views are recycled: a new row is inflated and its child views cached in a ViewHolder
        // tag, otherwise the tag of the recycled row is reused.
        final ViewHolder holder;
        View lTmpView = convertView;

        if (lTmpView == null) {

            lTmpView = mInflater.inflate(R.layout.calllogs_row_view,  null);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView)lTmpView.findViewById(R.id.icon);
            holder.imgIconSmall = (ImageView)lTmpView.findViewById(R.id.iconSmall);
            holder.txtViewHeading = (TextView)lTmpView.findViewById(R.id.heading);
            holder.txtViewDetail1 = (TextView)lTmpView.findViewById(R.id.detail1);
            holder.txtViewDetail2 = (TextView)lTmpView.findViewById(R.id.detail2);

            lTmpView.setTag(holder);

        } else
            holder = (ViewHolder)lTmpView.getTag();

        final SearchResults lTmpSearchResults = (SearchResults)getChild(groupPosition, childPosition);
        final ArrayList<String> lTmpCallLogList = lTmpSearchResults.GetCallLogSubItemList();
        // Counts the row's own call plus its grouped sub-calls, e.g. two sub-items give 3, shown
        // later as "detail (3)".
        final int lTmpCallLogCount = lTmpCallLogList.size() + 1;
        final String lTmpPhoneNumber = lTmpSearchResults.GetPhoneNumber();
        String lTmpContactName = lTmpSearchResults.GetContactName();
        String lTmpPhoneType;

        // A missing id means this number has not been looked up yet; the lookup task runs in the
        // background and the row is first drawn with "" as the contact id.
        String lTmpContactId = mContactIdsMap.get(lTmpPhoneNumber);
        if (lTmpContactId == null){
            new ContactLookupAsync(this, lTmpSearchResults).execute(lTmpPhoneNumber);
            lTmpContactId = "";
        } else{
            //Replace the contact name with the cached one.
            lTmpContactName = mContactNamesMap.get(lTmpPhoneNumber);
            lTmpPhoneType = mContactPhoneTypesMap.get(lTmpPhoneNumber);
            lTmpSearchResults.SetContactId(lTmpContactId);
            lTmpSearchResults.SetContactName(lTmpContactName);
            if (mGroupByDate) {
                lTmpSearchResults.SetHeading(lTmpContactName);
                lTmpSearchResults.SetDetail1(lTmpPhoneNumber);
            } else
                lTmpSearchResults.SetHeading(lTmpPhoneNumber);

            //If Phone Type is not cached, then restore the phone number intead of the Phone type.
            if ((mGroupByDate) && (!lTmpSearchResults.GetFilterMode()) && (lTmpPhoneType != null))
                lTmpSearchResults.SetDetail1(lTmpPhoneType);
        }

        Bitmap lTmpBitmap;

        // A known contact gets its cached photo, or if none is cached yet, a round letter icon
        // drawn from the first character of the name.
        if (!lTmpContactId.isEmpty()) {
            lTmpBitmap = mImagesMap.get(lTmpContactId);
            if (lTmpBitmap == null) {
                final String lTmpFirstLetterStr = lTmpContactName.substring(0,1).toUpperCase();
                // The letter drawable uses a random colour from GetRandomColor, so the placeholder
                // colour differs from contact to contact.
                final TextDrawable lTmpDrawable = TextDrawable.builder()
                        .beginConfig()
                        .width(mBitmapWidth)  // width in px
                        .height(mBitmapHeight) // height in px
                        .endConfig()
                        .buildRound(lTmpFirstLetterStr, GetRandomColor());
                holder.imgIcon.setImageDrawable(lTmpDrawable);
                //Convert To Bitmap
                final Bitmap lTmpDrawBitmap =
                        Bitmap.createBitmap(lTmpDrawable.getIntrinsicWidth(),
                                lTmpDrawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                final Canvas lTmpCanvas = new Canvas(lTmpDrawBitmap);
                lTmpDrawable.setBounds(0, 0, lTmpCanvas.getWidth(), lTmpCanvas.getHeight());
                lTmpDrawable.draw(lTmpCanvas);

                mImagesMap.put(lTmpContactId, lTmpDrawBitmap);

                // Starts the photo load; if a photo exists it replaces the placeholder in
                // mImagesMap and the list is redrawn.
                new ContactImage(this).execute(lTmpContactId);

            } else{
                final Bitmap lTmpCircleBitmap = GetCircleBitmap(lTmpBitmap);
                holder.imgIcon.setImageBitmap(lTmpCircleBitmap);
            }

        } else{
            if (mGroupByDate) {
                if (lTmpSearchResults.GetContactName().isEmpty()) {
                    lTmpSearchResults.SetHeading(lTmpPhoneNumber);
                    lTmpSearchResults.SetDetail1(mContext.getString(R.string.unsaved));
                } else{
                    lTmpSearchResults.SetHeading(lTmpSearchResults.GetContactName());
                    lTmpSearchResults.SetDetail1(lTmpPhoneNumber);
                }
            } else{
                //In Number Group By, Number is displayed in Heading view.
                lTmpSearchResults.SetHeading(lTmpPhoneNumber);
            }

            // A random default icon is picked on every bind, so an unsaved number's icon colour
            // can change when the row is redrawn.
            final Bitmap lTmpCircleBitmap = GetCircleBitmap(GetRandomBitmap());
            holder.imgIcon.setImageBitmap(lTmpCircleBitmap);
        }

        holder.imgIconSmall.setImageDrawable(ContextCompat.getDrawable(mContext, lTmpSearchResults.GetImageSmall()));

        // In filter mode the match span from SearchResults is applied to the name heading when the
        // name matched, otherwise to the phone number.
        if (lTmpSearchResults.GetFilterMode()){
            if (mGroupByDate){
                if (lTmpSearchResults.GetMatchContactName()) {
                    //Highlight keyword in the name and number.
                    final int lMatchStartPos = lTmpSearchResults.GetMatchStartPosition();
                    final int lMatchEndPos =  lTmpSearchResults.GetMatchEndPosition();
                    final String lTmpHeadingText = lTmpSearchResults.GetHeading();
                    // The span is only set when the heading is long enough for the match end,
                    // since the heading may have been replaced by a cached name of another length.
                    if (lTmpHeadingText.length() >= lMatchEndPos){
                        Spannable wordtoSpan = new SpannableString(lTmpHeadingText);
                        wordtoSpan.setSpan(new ForegroundColorSpan(mColorHighlight), lMatchStartPos, lMatchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.txtViewHeading.setText(wordtoSpan);
                    } else
                        holder.txtViewHeading.setText(lTmpSearchResults.GetHeading());

                    // The number, call log id, sub-call count and sub-call list are stored as view
                    // tags so they can be read back from the row's views alone.
                    holder.txtViewHeading.setTag(lTmpPhoneNumber);

                    if (lTmpCallLogCount >= 2) {
                        String lTmpStr;
                        lTmpStr = lTmpSearchResults.GetDetail1() + " (" + String.valueOf(lTmpCallLogCount) + ")";
                        holder.txtViewDetail1.setText(lTmpStr);
                    }
                    else
                        holder.txtViewDetail1.setText(lTmpSearchResults.GetDetail1());
                    holder.txtViewDetail1.setTag(lTmpSearchResults.GetCallLogId());
                    holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST_COUNT, lTmpCallLogList.size());
                    holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST, lTmpCallLogList);
                } else {
                    holder.txtViewHeading.setText(lTmpSearchResults.GetHeading());
                    holder.txtViewHeading.setTag(lTmpPhoneNumber);

                    final int lMatchStartPos = lTmpSearchResults.GetMatchStartPosition();
                    final int lMatchEndPos =  lTmpSearchResults.GetMatchEndPosition();
                    if (lTmpCallLogCount >= 2) {

                        String lDetail1Str;
                        // The match range indexes the number, which is the start of this string,
                        // so appending the count leaves the span positions valid.
                        lDetail1Str = lTmpPhoneNumber + " (" + String.valueOf(lTmpCallLogCount) + ")";
                        Spannable wordtoSpan = new SpannableString(lDetail1Str);
                        wordtoSpan.setSpan(new ForegroundColorSpan(mColorHighlight), lMatchStartPos, lMatchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.txtViewDetail1.setText(wordtoSpan);
                    }
                    else {
                        Spannable wordtoSpan = new SpannableString(lTmpPhoneNumber);
                        wordtoSpan.setSpan(new ForegroundColorSpan(mColorHighlight), lMatchStartPos, lMatchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.txtViewDetail1.setText(wordtoSpan);
                    }
                    holder.txtViewDetail1.setTag(lTmpSearchResults.GetCallLogId());
                    holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST_COUNT, lTmpCallLogList.size());
                    holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST, lTmpCallLogList);
                }
            } else{
                //Number Group by & Highlight Keyword

                if (lTmpSearchResults.GetMatchContactName())
                {
                    holder.txtViewHeading.setText(lTmpSearchResults.GetHeading());
                    holder.txtViewHeading.setTag(lTmpPhoneNumber);
                }
                else {
                    final int lMatchStartPos = lTmpSearchResults.GetMatchStartPosition();
                    final int lMatchEndPos =  lTmpSearchResults.GetMatchEndPosition();
                    Spannable wordtoSpan = new SpannableString(lTmpPhoneNumber);
                    wordtoSpan.setSpan(new ForegroundColorSpan(mColorHighlight), lMatchStartPos, lMatchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.txtViewHeading.setText(wordtoSpan);
                    holder.txtViewHeading.setTag(lTmpPhoneNumber);
                }
                holder.txtViewDetail1.setText(lTmpSearchResults.GetDetail1());
                holder.txtViewDetail1.setTag(lTmpSearchResults.GetCallLogId());
                holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST_COUNT, lTmpCallLogList.size());
                holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST, lTmpCallLogList);
            }
        } else{
            //No Keyword Match.
            holder.txtViewHeading.setText(lTmpSearchResults.GetHeading());
            holder.txtViewHeading.setTag(lTmpPhoneNumber);

            if (lTmpCallLogCount >= 2) {
                String lTmpStr;
                lTmpStr = lTmpSearchResults.GetDetail1() + " (" + String.valueOf(lTmpCallLogCount) + ")";
                holder.txtViewDetail1.setText(lTmpStr);
                holder.txtViewDetail1.setTag(lTmpSearchResults.GetCallLogId());
            }
            else {
                holder.txtViewDetail1.setText(lTmpSearchResults.GetDetail1());
                holder.txtViewDetail1.setTag(lTmpSearchResults.GetCallLogId());
            }
            holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST_COUNT, lTmpCallLogList.size());
            holder.txtViewDetail1.setTag(R.string.CALL_LOG_LIST, lTmpCallLogList);
        }
        holder.txtViewDetail2.setText(lTmpSearchResults.GetDetail2());

        // Checked state lives on the row model, so the background is set on every bind to clear
        // colours left on recycled views.
        lTmpView.setBackgroundColor(lTmpSearchResults.GetChecked() ? mColorListItemSelected : Color.TRANSPARENT);

        return lTmpView;
    }

    /**
     * Flips the row's checked flag and adds or removes it from the selection list so both agree,
     * then redraws to update the background.
     */
    public void toggleSelection(int lGroupPosition, int lChildPosition) {
        final SearchResults lResult = (SearchResults)getChild(lGroupPosition, lChildPosition);
        boolean lNewState;
        lNewState = !lResult.GetChecked();
        lResult.SetChecked(lNewState);
        if (lNewState)
            mSearchResultsList.add(lResult);
        else mSearchResultsList.remove(lResult);
        notifyDataSetChanged();
    }

    /**
     * Clears the list first so rows already checked are not added twice; groups are counted from
     * the child map but read through the header list, so both must hold the same number of groups.
     */
    public void CheckAllRows(){
        int lTmpChildListSize;
        int k;

        mSearchResultsList.clear();
        final int lTmpListSize = mListDataChild.size();
        for (int i=0; i<lTmpListSize; i++){
            //Loop for groups
            final String lHeaderName = mListDataHeader.get(i);
            final ArrayList<SearchResults> lTmpChildList =  mListDataChild.get(lHeaderName);
            lTmpChildListSize = lTmpChildList.size();
            for (k = 0; k < lTmpChildListSize; k++){
                final SearchResults lResult = lTmpChildList.get(k);
                lResult.SetChecked(true);
                mSearchResultsList.add(lResult);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the selection list only; rows keep their checked flag and nothing is redrawn, unlike
     * removeSelections.
     */
    public void RemoveAllRows(){
        mSearchResultsList.clear();
    }

    public int getSelectedCount() {
        return mSearchResultsList.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it change the selection.
     */
    public ArrayList getSelectedRows(){
        return mSearchResultsList;
    }

    /**
     * Unchecks each selected row before clearing the list, then redraws so the highlight
     * backgrounds go away.
     */
    public void removeSelections() {
        int lSizeCount;

        lSizeCount = mSearchResultsList.size();
        for (int i=0; i < lSizeCount; i++)
            mSearchResultsList.get(i).SetChecked(false);
        mSearchResultsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when a header has no child list instead of failing.
        ArrayList child = mListDataChild.get(mListDataHeader.get(groupPosition));
        if(child!=null)
            return child.size();
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TextView lTxtViewListHeader;
        TextView lTxtViewChildCount;
        final String headerTitle = (String) getGroup(groupPosition);

        // Group rows are made not long-clickable when created, so long presses are only handled on
        // child rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_group, null);
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);
        }

        lTxtViewListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lTxtViewListHeader.setTypeface(null, Typeface.BOLD);
        lTxtViewListHeader.setText(headerTitle);

        if (mGroupByDate){
            lTxtViewListHeader.setText(headerTitle);
        }
        else {
            // In number grouping every child of a group shares one number, so the first child's
            // number names the group.
            final SearchResults lTmpSearchResults = (SearchResults)getChild(groupPosition, 0);
            final String lTmpPhoneNumber = lTmpSearchResults.GetPhoneNumber();
            String lTmpContactHeaderName = mHeaderNamesMap.get(lTmpPhoneNumber);
            // The number is stored as a placeholder before the lookup starts, so further binds
            // show the number and do not start another lookup for it.
            if (lTmpContactHeaderName == null){
                mHeaderNamesMap.put(lTmpPhoneNumber, lTmpPhoneNumber);
                new ContactNameAsync(this, lTmpPhoneNumber).execute(lTmpPhoneNumber);
            }
            lTmpContactHeaderName = mHeaderNamesMap.get(lTmpPhoneNumber);

            final boolean lFilterMode = lTmpSearchResults.GetFilterMode();
            if (lFilterMode) {
                final boolean lMatchContactName = lTmpSearchResults.GetMatchContactName();
                if (lMatchContactName){
                    //Highlight Keyword in contact name heading also.
                    final int lMatchStartPos = lTmpSearchResults.GetMatchStartPosition();
                    final int lMatchEndPos = lTmpSearchResults.GetMatchEndPosition();
                    // Checks that the match end fits inside the header name, which may be the
                    // number placeholder or the looked-up name.
                    if (lTmpContactHeaderName.length() >= lMatchEndPos){
                        Spannable wordtoSpan = new SpannableString(lTmpContactHeaderName);
                        wordtoSpan.setSpan(new ForegroundColorSpan(mColorHighlight), lMatchStartPos,
                                lMatchEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        lTxtViewListHeader.setText(wordtoSpan);
                    } else
                        lTxtViewListHeader.setText(lTmpContactHeaderName);

                } else
                    lTxtViewListHeader.setText(lTmpContactHeaderName);
            } else {
                lTxtViewListHeader.setText(lTmpContactHeaderName);
            }
        }

        // Appends the child count, e.g. "(4)" for a group of four rows, when the group-total
        // preference is on.
        if (mShowGroupTotals){
            final int lTmpChildListSize = getChildrenCount(groupPosition);
            lTxtViewChildCount = (TextView) convertView.findViewById(R.id.txtChildItemCount);
            lTxtViewChildCount.setTypeface(null, Typeface.BOLD);
            lTxtViewChildCount.setText("(" + String.valueOf(lTmpChildListSize) + ")");
        }
        return convertView;
    }

    //Optimize Adapter. Increases ListView Scroll Performance
    static class ViewHolder {
        ImageView imgIcon;
        ImageView imgIconSmall;
        TextView txtViewHeading;
        TextView txtViewDetail1;
        TextView txtViewDetail2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Removes a child and, when its group becomes empty, drops the group's header and map entry so
     * no empty group is left; it does not call notifyDataSetChanged itself.
     */
    public void RemoveChildItem(int groupPosition, int childPosition) {
        int lTmpSize;
        mListDataChild.get(mListDataHeader.get(groupPosition)).remove(childPosition);
        lTmpSize = getChildrenCount(groupPosition);
        if (lTmpSize == 0){
            mListDataChild.remove(mListDataHeader.get(groupPosition));
            mListDataHeader.remove(groupPosition);
        }
    }

    /**
     * Loads one contact's photo in the background; contactId is stored in doInBackground so
     * onPostExecute knows which cache entry to replace.
     */
    private class ContactImage extends AsyncTask<String, Void, Bitmap> {

        CustomExpandableBaseAdapter mAdapter = null;
        String contactId = "";

        public ContactImage(CustomExpandableBaseAdapter adapter) {
            mAdapter = adapter;
        }

        protected Bitmap doInBackground(String... contactIds) {
            contactId = contactIds[0];
            return LoadBitmap(contactId);
        }

        /**
         * A null result leaves the letter placeholder in the cache; a photo is scaled to the icon
         * size before it replaces it.
         */
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                Bitmap icon = Bitmap.createScaledBitmap(bmp, mBitmapWidth, mBitmapHeight, true);
                mImagesMap.put(contactId, icon);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the photo blob from the contact's photo directory; returns null when the query yields
     * no cursor, no row or no blob, and the cursor is closed in every case.
     */
    private Bitmap LoadBitmap(String contactId) {

        Bitmap bm = null;

        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

        // The id must be numeric, since it is parsed as a long to build the contact URI.
        Uri contactPhotoUri = ContentUris.withAppendedId(contactUri, Long.parseLong(contactId));

        Uri photoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor c = mContext.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO},
                null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                byte[] imageData = c.getBlob(0);
                if (imageData != null) {
                    bm = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));
                }
            }
        } finally {
            c.close();
        }
        return bm;
    }

    /**
     * Resolves a phone number to contact id, display name and phone type label for getChildView;
     * the result is applied to the caches on the UI thread.
     */
    private class ContactLookupAsync extends AsyncTask<String, Void, String> {

        String mContactPhone = "";
        String mContactId = "";
        String mContactName = "";
        String mContactPhoneType = "";
        CustomExpandableBaseAdapter mAdapter = null;
        SearchResults mResults = null;

        public ContactLookupAsync(CustomExpandableBaseAdapter baseAdapter, SearchResults pResults) {
            mAdapter = baseAdapter;
            mResults = pResults;
        }

        protected String doInBackground(String... phoneNumbers) {

            String[] projection = new String[]
                    {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.TYPE
                    };

            mContactPhone = phoneNumbers[0];
            // PhoneLookup's filter URI matches the encoded number against saved contacts; only the
            // first matching row is used.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(mContactPhone));

            if (contactUri != null) {

                Cursor cursor = mContext.getContentResolver().query(contactUri, projection, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        mContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        // Any other code is shown as other.
                        final int lTmpPhoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                        // Each known phone type code is mapped to its localised label, e.g.
                        // TYPE_MOBILE gives the phone_type_mobile string.
                        switch (lTmpPhoneType){
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: mContactPhoneType = mContext.getString(R.string.phone_type_home);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: mContactPhoneType = mContext.getString(R.string.phone_type_mobile);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: mContactPhoneType = mContext.getString(R.string.phone_type_work);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: mContactPhoneType = mContext.getString(R.string.phone_type_work_fax);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: mContactPhoneType = mContext.getString(R.string.phone_type_home_fax);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: mContactPhoneType = mContext.getString(R.string.phone_type_pager);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: mContactPhoneType = mContext.getString(R.string.phone_type_other);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: mContactPhoneType = mContext.getString(R.string.phone_type_callback);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: mContactPhoneType = mContext.getString(R.string.phone_type_work_mobile);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: mContactPhoneType = mContext.getString(R.string.phone_type_work_pager);
                                break;
                            default: mContactPhoneType = mContext.getString(R.string.phone_type_other);
                        }
                    }
                    cursor.close();
                }
            }
            // Returns "" when no contact matched, which onPostExecute treats as an unsaved number.
            return mContactId;
        }

        protected void onPostExecute(String lContactId) {

            if (!lContactId.isEmpty()){
                String lTmpStr;
                // Only the first finished lookup for a number fills the caches, so several lookups
                // started by repeated binds add no duplicate entries and trigger one redraw.
                lTmpStr = mContactIdsMap.get(mContactPhone);
                if (lTmpStr == null) {
                    mContactIdsMap.put(mContactPhone, mContactId);
                    mContactNamesMap.put(mContactPhone, mContactName);
                    mContactPhoneTypesMap.put(mContactPhone, mContactPhoneType);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mResults.SetContactId("");
                mResults.SetContactName("");
            }
        }
    }

    /**
     * Looks up only the display name for a number-group header and replaces the number placeholder
     * in mHeaderNamesMap.
     */
    private class ContactNameAsync extends AsyncTask<String, Void, String> {

        String mPhoneNumber;
        CustomExpandableBaseAdapter mAdapter = null;

        public ContactNameAsync(CustomExpandableBaseAdapter baseAdapter, String phoneNumber) {
            mAdapter = baseAdapter;
            mPhoneNumber = phoneNumber;
        }

        protected String doInBackground(String... phoneNumber) {

            String lTmpContactName = "";

            final String[] projection = new String[]
                    {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID,
                    };

            final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(mPhoneNumber));

            if (contactUri != null) {

                Cursor cursor = mContext.getContentResolver().query(contactUri, projection, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        lTmpContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
                }
            }
            // Returns "" when the number matches no contact.
            return lTmpContactName;
        }

        protected void onPostExecute(String lContactName) {

            String lTmpStr;
            // A missing entry means ClearCache ran while the task was running, so the result is
            // dropped; an empty name keeps the number placeholder.
            lTmpStr = mHeaderNamesMap.get(mPhoneNumber);
            if (lTmpStr != null){
                if (!lContactName.isEmpty())
                    mHeaderNamesMap.put(mPhoneNumber, lContactName);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    //Generating Colors For Drawn Bitmap
    private int GetRandomColor(){
        int lTmpCaseNum;
        Random random = new Random();
        // nextInt(5) gives 0 to 4, so the case number is 1 to 5 and one of the five listed colours
        // is chosen.
        lTmpCaseNum = random.nextInt(5) + 1;
        int lTmpColor = Color.parseColor("#F26464");

        switch (lTmpCaseNum){
            case 1: lTmpColor = Color.parseColor("#F3AA21");
                break;
            case 2: lTmpColor = Color.parseColor("#F05151");
                break;
            case 3: lTmpColor = Color.parseColor("#24A9B2");
                break;
            case 4: lTmpColor = Color.parseColor("#44A359");
                break;
            case 5: lTmpColor = Color.parseColor("#8C6BEA");
                break;
        }
        return lTmpColor;
    }

    //Generating Random Bitmap
    private Bitmap GetRandomBitmap(){
        Random random = new Random();
        Bitmap lTmpRandomBitmap = null;
        // Case number is 1 to 4, choosing one of the four pre-scaled default icons.
        int lTmpCaseNum = random.nextInt(4) + 1;
        switch (lTmpCaseNum){
            case 1: lTmpRandomBitmap = mDefaultBitmap1;
                break;
            case 2: lTmpRandomBitmap = mDefaultBitmap2;
                break;
            case 3: lTmpRandomBitmap = mDefaultBitmap3;
                break;
            case 4: lTmpRandomBitmap = mDefaultBitmap4;
                break;
        }
        return lTmpRandomBitmap;
    }

    //Return Circle Bitmap
    private Bitmap GetCircleBitmap(Bitmap bitmap) {
        // Draws a filled oval on a transparent canvas of the same size, then draws the bitmap with
        // SRC_IN so only pixels inside the oval remain and the corners are transparent.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // The paint colour only forms the mask; with SRC_IN the source bitmap's colours are what
        // show.
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Empties the lookup, header and image caches, so the next binds look contacts up again, and
     * empties the selection list.
     */
    public void ClearCache(){
        mContactIdsMap.clear();
        mContactNamesMap.clear();
        mImagesMap.clear();
        mHeaderNamesMap.clear();
        mSearchResultsList.clear();
    }
}
