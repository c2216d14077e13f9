/*
 * Builds Android alert dialogs from a private holder, AlertInfo, and also reads and writes strings
 * in the default shared preferences and compares dotted IPv4 addresses under a mask. Each
 * convenience createAlert overload fills a new AlertInfo and hands it to the createAlert that
 * takes an AlertInfo. That method decides, button by button, whether a literal label or a resource
 * id is used, and whether the body is a string list, a resource list or a plain message. Unset
 * AlertInfo fields keep null, or -1 for ids, and the builder treats those as absent. isSameSubnet
 * depends on convertIpStringToIntArray to turn each dotted string into four ints.
 */
package com.telrafen.agristar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Utility {
	
	public static boolean DebugEnabled = false;

	/**
	 * Central builder that the other overloads call. For each of the three buttons, a non-empty
	 * literal label takes precedence over a resource id, and the id is only used when it is not
	 * -1. When neither is set, the button is left off. For the body, an in-memory list is checked
	 * first, then a resource list, then the message. So when either kind of list is present, the
	 * message text is never passed to the builder.
	 */
	public static AlertDialog createAlert(AlertInfo info){
		AlertDialog dialog;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(info.getContext());
		
		alertBuilder.setTitle(info.getTitle());
		
		// An empty label counts as absent. For example, positiveBtnText "" together with
		// positiveBtnTextId set falls through to the id branch.
		if(info.getPositiveBtnText() != null && !info.getPositiveBtnText().equals("")){
			alertBuilder.setPositiveButton(info.getPositiveBtnText(), info.getPositiveBtnListener());
		}else if(info.getPositiveBtnTextId() != -1){
			alertBuilder.setPositiveButton(info.getPositiveBtnTextId(), info.getPositiveBtnListener());
		}
		
		if(info.getNegativeBtnText() != null && !info.getNegativeBtnText().equals("")){
			alertBuilder.setNegativeButton(info.getNegativeBtnText(), info.getNegativeBtnListener());
		}else if(info.getNegativeBtnTextId() != -1){
			alertBuilder.setNegativeButton(info.getNegativeBtnTextId(), info.getNegativeBtnListener());
		}
		
		if(info.getNeutralBtnText() != null && !info.getNeutralBtnText().equals("")){
			alertBuilder.setNeutralButton(info.getNeutralBtnText(), info.getNeutralBtnListener());
		}else if(info.getNeutralBtnTextId() != -1){
			alertBuilder.setNeutralButton(info.getNeutralBtnTextId(), info.getNeutralBtnListener());
		}
		
		//check if there are list items to add
		if(info.getListItems() != null && !info.getListItems().isEmpty()){
			// Both arrays are sized from the list so that toArray fills listItems in place and
			// each checkbox state lines up with its item by index.
			String[] listItems = new String[info.getListItems().size()];
			boolean[] checkedItems = new boolean[info.getListItems().size()];
			
			// With a multi-choice listener, every item starts ticked: a three-item list gets
			// checkedItems {true, true, true}. This differs from the resource-list branch, where
			// no item starts ticked.
			if(info.getListMultiChoiceListener() != null){
				for(int i = 0; i < checkedItems.length; i++){
					checkedItems[i] = true;
				}
				alertBuilder.setMultiChoiceItems(info.getListItems().toArray(listItems), checkedItems, info.getListMultiChoiceListener());
			}else{
				// Without a multi-choice listener, the strings become a plain list wired to
				// listListener, and checkedItems is left unused.
				alertBuilder.setItems(info.getListItems().toArray(listItems), info.getListListener());
			}
		}else if(info.getListItemsId() != -1){
			// A resource list gets checkboxes, none ticked, when a multi-choice listener is set;
			// otherwise it is a plain list with the single-click listener.
			if(info.getListMultiChoiceListener() != null){
				alertBuilder.setMultiChoiceItems(info.getListItemsId(), null, info.getListMultiChoiceListener());
			}else{
				alertBuilder.setItems(info.getListItemsId(), info.getListListener());
			}
		}else if(info.getText() != null){//if no list was included but there is text, set the alert message
			// Reached only when there is no list of either kind. An empty ArrayList with
			// listItemsId -1 also lands here, so the message shows instead of an empty list. A
			// null text produces a title-only dialog.
			alertBuilder.setMessage(info.getText());
		}
		
		dialog = alertBuilder.create();
		
		return dialog;
	}
	
	/**
	 * Literal title and message, buttons by resource id, optional string list. If listItems is
	 * non-empty, alertMessage is dropped by the central builder. Passing -1 for a button id leaves
	 * that button off.
	 */
	public static AlertDialog createAlert(Context context, String alertTitle,
			String alertMessage, int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener, ArrayList<String> listItems,
			OnMultiChoiceClickListener multiItemListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(alertTitle);
		alertInfo.setText(alertMessage);
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		alertInfo.setListItems(listItems);
		alertInfo.setListMultiChoiceListener(multiItemListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Button labels are literal strings. Their ids stay -1, so a null or empty label removes that
	 * button entirely.
	 */
	public static AlertDialog createAlert(Context context, String alertTitle,
			String alertMessage, String positiveBtnText, OnClickListener positiveListener,
			String negativeBtnText, OnClickListener negativeListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(alertTitle);
		alertInfo.setText(alertMessage);
		
		alertInfo.setPositiveBtnText(positiveBtnText);
		alertInfo.setPositiveBtnListener(positiveListener);
		
		alertInfo.setNegativeBtnText(negativeBtnText);
		alertInfo.setNegativeBtnListener(negativeListener);
		
		return createAlert(alertInfo);
	}
	
	/**
	 * All three resource lookups run inside one try. If one fails, the fields set before the
	 * failure are kept and later ones stay at their defaults. For example, a bad message id leaves
	 * the title set, the text null and the positive label null. The dialog is then built with a
	 * title and no positive button, because its id is still -1.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			int alertMessageId, int positiveBtnTextId, OnClickListener positiveListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		try{
			alertInfo.setTitle(context.getResources().getString(alertTitleId));
			alertInfo.setText(context.getResources().getString(alertMessageId));
			alertInfo.setPositiveBtnText(context.getResources().getString(positiveBtnTextId));
			alertInfo.setPositiveBtnListener(positiveListener);
		}catch(Exception e){
			e.printStackTrace();
		}
		return createAlert(alertInfo);
	}
	
	/**
	 * Unlike the overload above, the title lookup is not guarded, so a missing title resource
	 * throws from here. No message is set, so the body is the list, or empty when there is no
	 * list.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener,
			ArrayList<String> listItems, OnMultiChoiceClickListener multiItemListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		alertInfo.setListItems(listItems);
		alertInfo.setListMultiChoiceListener(multiItemListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Same as the previous overload except that the title is taken literally, so no resource
	 * lookup can throw here.
	 */
	public static AlertDialog createAlert(Context context, String alertTitle,
			int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener,
			ArrayList<String> listItems, OnMultiChoiceClickListener multiItemListener) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(alertTitle);
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		alertInfo.setListItems(listItems);
		alertInfo.setListMultiChoiceListener(multiItemListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Title and message come from resources and are looked up eagerly. Button labels are passed on
	 * as ids for the builder to resolve.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			int alertMessageId, int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setText(context.getResources().getString(alertMessageId));
		
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		
		return createAlert(alertInfo);
	}
	
	/**
	 * Resource title with a literal message. A null alertMessage gives a dialog with a title and
	 * buttons only.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			String alertMessage, int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setText(alertMessage);
		
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Only these overloads and the one below set a neutral button. Any of the three ids may be -1
	 * to leave that button off.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			int alertMessageId, int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener,
			int neutralBtnTextId, OnClickListener neutralListener){
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setText(context.getResources().getString(alertMessageId));
		
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		
		alertInfo.setNeutralBtnTextId(neutralBtnTextId);
		alertInfo.setNeutralBtnListener(neutralListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Literal title and message with three buttons given by id. No resource lookup happens here,
	 * so a bad id is only met by the builder.
	 */
	public static AlertDialog createAlert(Context context, String alertTitle,
			String alertMessage, int positiveBtnTextId, OnClickListener positiveListener,
			int negativeBtnTextId, OnClickListener negativeListener,
			int neutralBtnTextId, OnClickListener neutralListener){
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(alertTitle);
		alertInfo.setText(alertMessage);
		
		alertInfo.setPositiveBtnTextId(positiveBtnTextId);
		alertInfo.setPositiveBtnListener(positiveListener);
		
		alertInfo.setNegativeBtnTextId(negativeBtnTextId);
		alertInfo.setNegativeBtnListener(negativeListener);
		
		alertInfo.setNeutralBtnTextId(neutralBtnTextId);
		alertInfo.setNeutralBtnListener(neutralListener);
		
		return createAlert(alertInfo);
	}
	
	/**
	 * No buttons are set. When listItems is non-empty, the looked-up message is discarded and all
	 * items start ticked. When listItems is null or empty, only the message is shown.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			int alertMessageId, ArrayList<String> listItems, OnMultiChoiceClickListener multiItemListener) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setText(context.getResources().getString(alertMessageId));
		alertInfo.setListItems(listItems);
		alertInfo.setListMultiChoiceListener(multiItemListener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Plain single-click list with a resource title. No message or buttons are set, so a null or
	 * empty list gives a dialog with only a title.
	 */
	public static AlertDialog createAlert(Context context, int alertTitleId,
			ArrayList<String> listItems, OnClickListener listener) {
		
		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitleId));
		alertInfo.setListItems(listItems);
		alertInfo.setListListener(listener);
		
		return createAlert(alertInfo);
	}

	/**
	 * The message only appears when listItems is null or empty; otherwise the list replaces it.
	 */
	public static AlertDialog createAlert(Context context, String alertTitle,
			String alertMessage, ArrayList<String> listItems, OnClickListener listener) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(alertTitle);
		alertInfo.setText(alertMessage);
		alertInfo.setListItems(listItems);
		alertInfo.setListListener(listener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Unlike the overloads around it, the listener comes before the list id. The message is
	 * resolved but only shown when listId is -1. A real listId gives checkboxes with none ticked.
	 */
	public static AlertDialog createAlert(Context context, int alertTitle,
			int alertMessage, OnMultiChoiceClickListener listener, int listId) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitle));
		alertInfo.setText(context.getResources().getString(alertMessage));
		alertInfo.setListItemsId(listId);
		alertInfo.setListMultiChoiceListener(listener);
		
		return createAlert(alertInfo);
	}
	
	/**
	 * Resource list with a single-click listener and no message. With listId -1 and no text, the
	 * dialog has only a title.
	 */
	public static AlertDialog createAlert(Context context, int alertTitle,
			OnClickListener listener, int listId) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitle));
		alertInfo.setListItemsId(listId);
		alertInfo.setListListener(listener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Same as above but also resolves a message, which is shown only when listId is -1.
	 */
	public static AlertDialog createAlert(Context context, int alertTitle,
			int alertMessage, OnClickListener listener, int listId) {

		AlertInfo alertInfo = new AlertInfo();
		
		alertInfo.setContext(context);
		alertInfo.setTitle(context.getResources().getString(alertTitle));
		alertInfo.setText(context.getResources().getString(alertMessage));
		alertInfo.setListItemsId(listId);
		alertInfo.setListListener(listener);
		
		return createAlert(alertInfo);
	}

	/**
	 * Creates a simple alert that just displays a message
	 */
	public static AlertDialog createAlert(Context context, String title,
			String text) {
		// Buttons and lists all keep their sentinel values, so the central builder always takes
		// the message branch for this overload.
		AlertInfo info = new AlertInfo();
		
		info.setContext(context);
		info.setTitle(title);
		info.setText(text);
		
		return createAlert(info);
	}
	
	/**
	 * Returns defaultReturn when the key is absent, and also when anything throws. One example is
	 * a key stored with a non-String type, where SharedPreferences throws ClassCastException.
	 */
	public static String getUserPreferenceString(Context context, String preferenceKey, String defaultReturn){
		String response = defaultReturn;
		
		try{
			SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			response = userPreferences.getString(preferenceKey, defaultReturn);
		}catch(Exception e){
			;
		}
		
		return response;
	}
	
	/**
	 * commit writes synchronously and reports whether the write reached storage. The method
	 * returns false both when commit fails and when any exception occurs before it.
	 */
	public static boolean setUserPreferenceString(Context context, String preferenceKey, String preferenceValue){
		boolean success = false;
		
		try{
			SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			Editor prefEditor = userPreferences.edit();
			prefEditor.putString(preferenceKey, preferenceValue);
			success = prefEditor.commit();
		}catch(Exception e){
			;
		}
		
		return success;
	}
	
	public static boolean isSameSubnet(String ipAddress1, String ipAddress2, String subnetMask){
		
		// Starts true so that the result stays true when all four masked octets match. The loop
		// only ever clears it, on the first mismatch.
		boolean rslt = true;
		
		int[] ipAddr1 = convertIpStringToIntArray(ipAddress1);
		int[] ipAddr2 = convertIpStringToIntArray(ipAddress2);
		int[] subnet = convertIpStringToIntArray(subnetMask);
		
		// An address or mask that does not convert is on no subnet.
		if(ipAddr1 == null || ipAddr2 == null || subnet == null){
			return false;
		}
		
		// Each array holds the four octets. The two address arrays are indexed by the same
		// positions.
		for(int i = 0; i < subnet.length; i++){
			if((ipAddr1[i] & subnet[i]) != (ipAddr2[i] & subnet[i])){
				rslt = false;
				break;
			}
		}
		
		return rslt;
	}
	
	/**
	 * Returns null unless the string splits into exactly four numbers. split drops trailing empty
	 * parts, so "10.0.0.1." still yields four. Values are not range-checked, so "300" or "-1" are
	 * stored as given.
	 */
	public static int[] convertIpStringToIntArray(String ipAddress){
		String[] sValues = ipAddress.split("\\.");//IP addresses have '.' in between them (split() uses regular expression, so the '.' must be escaped)
		int[] rslt = null;
		
		//sanity checking
		if(sValues != null && sValues.length == 4){
			// A non-null result always has exactly four slots, which is what isSameSubnet indexes
			// without its own length check.
			rslt = new int[4];
		}else{
			return rslt;
		}
		
		// x is the next slot to fill, so octets are stored in the same left-to-right order that
		// split returns them.
		int x = 0;
		for(String octet : sValues){
			try{
				rslt[x++] = Integer.parseInt(octet);
			}catch(Exception e){
				// A part that is not a number, as in "10.x.0.1", fails the whole address.
				return null;
			}
		}
		
		return rslt;
	}
	
	/**
	 * Mutable bundle of everything one dialog needs. A fresh instance is created per createAlert
	 * call and read only by the central builder. null, or -1 for the int ids, marks a field as not
	 * set.
	 */
	private static class AlertInfo {
		private Context context = null;
		private String title = null;
		private String text = null;
		/**
		 * The builder tests for exactly -1, so any other value, including 0, is passed on as a
		 * resource id.
		 */
		private int positiveBtnTextId = -1;
		private String positiveBtnText = null;
		private OnClickListener positiveBtnListener = null;
		private int negativeBtnTextId = -1;
		private String negativeBtnText = null;
		private OnClickListener negativeBtnListener = null;
		private int neutralBtnTextId = -1;
		private String neutralBtnText = null;
		private OnClickListener neutralBtnListener = null;
		private int listItemsId = -1;
		/**
		 * Stored by reference. The central builder reads it once while building, turning it into
		 * an array.
		 */
		private ArrayList<String> listItems = null;
		private OnClickListener listListener = null;
		private OnMultiChoiceClickListener listMultiChoiceListener = null;
		
		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getPositiveBtnTextId() {
			return positiveBtnTextId;
		}

		public void setPositiveBtnTextId(int positiveBtnTextId) {
			this.positiveBtnTextId = positiveBtnTextId;
		}

		public String getPositiveBtnText() {
			return positiveBtnText;
		}

		public void setPositiveBtnText(String positiveBtnText) {
			this.positiveBtnText = positiveBtnText;
		}

		public OnClickListener getPositiveBtnListener() {
			return positiveBtnListener;
		}

		public void setPositiveBtnListener(OnClickListener positiveBtnListener) {
			this.positiveBtnListener = positiveBtnListener;
		}

		public int getNegativeBtnTextId() {
			return negativeBtnTextId;
		}

		public void setNegativeBtnTextId(int negativeBtnTextId) {
			this.negativeBtnTextId = negativeBtnTextId;
		}

		public String getNegativeBtnText() {
			return negativeBtnText;
		}

		public void setNegativeBtnText(String negativeBtnText) {
			this.negativeBtnText = negativeBtnText;
		}

		public OnClickListener getNegativeBtnListener() {
			return negativeBtnListener;
		}

		public void setNegativeBtnListener(OnClickListener negativeBtnListener) {
			this.negativeBtnListener = negativeBtnListener;
		}
		
		public int getNeutralBtnTextId() {
			return neutralBtnTextId;
		}

		public void setNeutralBtnTextId(int neutralBtnTextId) {
			this.neutralBtnTextId = neutralBtnTextId;
		}

		public String getNeutralBtnText() {
			return neutralBtnText;
		}

		public void setNeutralBtnText(String neutralBtnText) {
			this.neutralBtnText = neutralBtnText;
		}

		public OnClickListener getNeutralBtnListener() {
			return neutralBtnListener;
		}

		public void setNeutralBtnListener(OnClickListener neutralBtnListener) {
			this.neutralBtnListener = neutralBtnListener;
		}

		public int getListItemsId() {
			return listItemsId;
		}

		/**
		 * A value other than -1 only takes effect when listItems is null or empty, because the
		 * in-memory list is checked first.
		 */
		public void setListItemsId(int listItemsId) {
			this.listItemsId = listItemsId;
		}

		public ArrayList<String> getListItems() {
			return listItems;
		}

		public void setListItems(ArrayList<String> listItems) {
			this.listItems = listItems;
		}

		public OnClickListener getListListener() {
			return listListener;
		}

		public void setListListener(OnClickListener listListener) {
			this.listListener = listListener;
		}
		
		public OnMultiChoiceClickListener getListMultiChoiceListener() {
			return listMultiChoiceListener;
		}

		/**
		 * A non-null value here turns both list kinds into checkbox lists, and listListener is
		 * then ignored by the central builder.
		 */
		public void setListMultiChoiceListener(
				OnMultiChoiceClickListener listMultiChoiceListener) {
			this.listMultiChoiceListener = listMultiChoiceListener;
		}
	}
}
