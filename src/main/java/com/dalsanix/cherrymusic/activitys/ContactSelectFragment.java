/*
 * Lists the device's contacts, asks the server in batches which of their numbers are registered,
 * and lets the user pick a registered contact, add one as a friend, or invite an unregistered one
 * by SMS. On first view creation it loads the cached registered numbers and the stored friend
 * numbers, then reads contacts on a background task. When that finishes it starts a batch check if
 * the last one is over a day old, or else just reorders the list. The contacts list is shared in
 * place with the adapter, and the adapter reads batchNumberList and friendList to choose each
 * row's button.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.ContactSelectListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Friend;
import com.dalsanix.cherrymusic.utils.ContactUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.PhoneUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class ContactSelectFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
    
	private static final String TAG = ContactSelectFragment.class.getSimpleName();
    
	/**
	 * Separates the registered numbers in the stored setting string; the numbers sent to the
	 * server are joined with "|" instead.
	 */
	private static final String SPLIT = "/";
	/**
	 * Most numbers sent per request; contacts with an empty or already-listed number are skipped
	 * without counting, so one batch can scan more than 100 contacts.
	 */
	private static final int UPLOAD_CONTACT_ONE_TIME = 100;
    /**
     * One day in seconds (86400), compared against the stored update time, which is also in
     * seconds.
     */
    private static final int UPDATE_TIME_DELAY = 60 * 60 * 24;
    
    private static final int MESSAGE_BATCH = 0;
    
    
    private View rootView;
    private TextView textCount;
    private MultiSwipeRefreshLayout swipeRefresh;
    private ListView mListView;
    private Button btnEmptyView;
    private ContactAdapter mAdapter;

    /**
     * Index of the next contact to scan; getUploadNumbers moves it forward and startBatchNumber
     * resets it to 0.
     */
    private int offset = 0;
    private boolean batchFailed;
    /**
     * Registered numbers, first from the stored setting and then from server results; lookups
     * elsewhere use numbers normalized by initNumberFormat.
     */
    private ArrayList<String> batchNumberList;
	private ArrayList<String> friendList;
    
    /**
     * The adapter holds this same list instance, so it is changed in place (clear, addAll, remove)
     * and never reassigned.
     */
    private ArrayList<ContactUtil.Contact> contacts;
    
    private ContactSelectListener selectListener;
    
    /**
     * Created as a field without a Looper, so it uses the looper of the thread that builds the
     * fragment; batch steps are queued as messages on it.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_BATCH:
                    // Each batch response, successful or failed, posts this message again, so
                    // batches run one after another until offset passes the last contact.
                    if(contacts != null && offset < contacts.size()) {
                        batchNumbers();
                    } else {
                        // All batches are done: the registered numbers gathered so far are
                        // persisted, unless a batch failed and left them short, and the
                        // registered contacts are lifted to the top.
                        swipeRefresh.setRefreshing(false);
                        if(!batchFailed) {
                            saveBatchNumbers();
                        }
                        reOrderList();
                    }
                    break;
            }
        }
    };

    public static ContactSelectFragment newInstance() {
    	
    	return new ContactSelectFragment();
    }

    /**
     * Each response reposts MESSAGE_BATCH so the handler sends the next batch or finishes; once
     * the fragment is detached nothing is reposted and the chain stops.
     */
    private OnHttpResultHandler<ArrayList<String>> batchNumbersHandler = new OnHttpResultHandler<ArrayList<String>>() {

        @Override
        public void onSuccess(ArrayList<String> result) {
            if(isFragmentDetach()) {
                return;
            }

            batchNumberList.addAll(result);
            mAdapter.notifyDataSetChanged();
            handler.sendEmptyMessage(MESSAGE_BATCH);
        }

        @Override
        public void onError(int code, String message) {
            if(isFragmentDetach()) {
                return;
            }

            onHttpError(code, message);
            // Marked so the finishing step does not overwrite the stored list with partial
            // results.
            batchFailed = true;
            handler.sendEmptyMessage(MESSAGE_BATCH);
        }

        @Override
        public void onFinish() {

        }
    };
    
    /**
     * Shows a toast on success; onFinish stops the refresh spinner started by invite().
     */
    private OnHttpResultHandler<Void> inviteHandler = new OnHttpResultHandler<Void>() {

        @Override
        public void onSuccess(Void result) {
            if(isFragmentDetach()) {
                return;
            }

            Toast.makeText(getActivity(), R.string.invite_success,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(int code, String message) {
            if(isFragmentDetach()) {
                return;
            }

            onHttpError(code, message);
        }

        @Override
        public void onFinish() {
        	if(!isFragmentDetach()) {
        		swipeRefresh.setRefreshing(false);
        	}
        }
    };
    
    /**
     * On success the returned friend is recorded by addFriendSuccess; the spinner started by
     * addFriend() stops in onFinish.
     */
    private OnHttpResultHandler<Friend> addFriendHandler = new OnHttpResultHandler<Friend>() {

        @Override
        public void onSuccess(Friend result) {
            if(isFragmentDetach()) {
                return;
            }

            addFriendSuccess(result);
        }

        @Override
        public void onError(int code, String message) {
            if(isFragmentDetach()) {
                return;
            }

            onHttpError(code, message);
        }

        @Override
        public void onFinish() {
        	if(!isFragmentDetach()) {
        		swipeRefresh.setRefreshing(false);
        	}
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so init runs only once per fragment
		// instance.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_contact_select, container, false);
			init();
		}
		
		// A kept view may still belong to its old container, and a view can have only one parent,
		// so it is detached before being returned.
		ViewGroup group = (ViewGroup)rootView.getParent();
        if (group != null) {
        	group.removeView(rootView);
        }
        
		return rootView;
	}

	private void init() {
		textCount = (TextView) rootView.findViewById(R.id.text_count);
		swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);
		
		// Four entries of the returned scheme are read, so it must hold at least four colors.
		int[] colors = DrawableUtil.getColorScheme(getActivity());
		swipeRefresh.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
		// Pulling to refresh forces a new batch check whatever the stored update time says.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                startBatchNumber();
            }
        });
		// Both the list and the empty view are marked swipeable so pull-to-refresh works while the
		// list is empty.
		swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);
		
		mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());
		mListView.setOnItemClickListener(this);
		
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		
		TextView textName = (TextView) rootView.findViewById(R.id.text_name);
		String name = SettingUtil.getPetName(getApp());
        // Without a stored nickname, the user's phone number passed through getEncryPhone is shown
        // instead.
        if(TextUtils.isEmpty(name)) {
            String number = SettingUtil.getPhone(getApp());
            name = PhoneUtil.getEncryPhone(number);
        }
		textName.setText(name);
	}

    /**
     * Example: update time 1000 and now 87401 gives 86401 > 86400, so a check runs; exactly one
     * day later gives 86400 and does not.
     */
    private boolean isUpdateNeeded() {
        int updateTime = SettingUtil.getNumberUpdateTime(getApp());
        int nowTime = (int) (System.currentTimeMillis() / 1000);
        return (nowTime - updateTime) > UPDATE_TIME_DELAY;
    }

    private void loadAllFriend() {
    	friendList = DB.get().getFriendNumberList();
    }

    /**
     * Rebuilds the list from a string such as "a/b/c"; empty pieces, as in "a//b", are skipped.
     */
    private void loadBatchNumbers() {
        batchNumberList = new ArrayList<String>();
        String batchNumbers = SettingUtil.getFriendNumbers(getApp());
        if(!TextUtils.isEmpty(batchNumbers)) {
            String[] numberList = batchNumbers.split(SPLIT);
            for(String number : numberList) {
                if(!TextUtils.isEmpty(number)) {
                	LogHelper.trace("add number " + number);
                    batchNumberList.add(number);
                }
            }
        }
    }

    /**
     * Writes the inverse of loadBatchNumbers: [a, b] builds "/a/b", then the leading separator is
     * dropped to give "a/b"; an empty list stores an empty string.
     */
    private void saveBatchNumbers() {
        StringBuilder builder = new StringBuilder();
        for(String number : batchNumberList) {
            builder.append(SPLIT);
            builder.append(number);
        }

        String numbers = builder.toString();
        if(!TextUtils.isEmpty(numbers)) {
            numbers = numbers.substring(SPLIT.length());
        }

        SettingUtil.setFriendNumbers(getApp(), numbers);
    }

    // Moves contacts whose numbers are registered to the top of the list.
    private void reOrderList() {
        ArrayList<ContactUtil.Contact> topContacts = new ArrayList<ContactUtil.Contact>();
        // The index advances only when nothing is removed, because a removal shifts the next
        // contact into slot i. Both groups keep their order: [A, B*, C, D*] becomes [B, D, A, C].
        for(int i=0; i<contacts.size();) {
            String number = contacts.get(i).getNumber();
            number = initNumberFormat(number);
            if(batchNumberList.contains(number)) {
                topContacts.add(contacts.remove(i));
            } else {
                i++;
            }
        }

        if(topContacts.size() > 0) {
            contacts.addAll(0, topContacts);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the next chunk from offset; batchNumbersHandler receives the reply and drives the
     * following step.
     */
    private void batchNumbers() {
		String numbers = getUploadNumbers();
		LogHelper.trace("upload numbers " + numbers);
		
        addRequest(RequestManager.batchNumber(numbers, batchNumbersHandler), TAG);
    }

    /**
     * Example with 250 contacts, all with distinct unlisted numbers: the first call joins contacts
     * 0 to 99 as "n0|n1|...|n99" and leaves offset at 100; the third call takes 200 to 249 and
     * sets offset to 250, which ends the loop.
     */
    private String getUploadNumbers() {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        int i = offset;
        while(count < UPLOAD_CONTACT_ONE_TIME && i < contacts.size()) {
            String number = contacts.get(i).getNumber();
            if(!TextUtils.isEmpty(number) && !batchNumberList.contains(number)) {
                number = initNumberFormat(number);
                builder.append("|");
                builder.append(number);
                count++;
            }

            i++;
        }
        // Offset becomes the first contact not yet scanned, so the next call continues from there.
        offset = i;

        String numbers = builder.toString();
        if(!TextUtils.isEmpty(numbers)) {
            // Drops the leading "|" that the loop puts before every number.
            numbers = numbers.substring(1);
        }

        return numbers;
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is null only on first creation; on a recreated view the existing list and
        // state are kept and nothing is reloaded.
        if(mAdapter == null) {
            contacts = new ArrayList<ContactUtil.Contact>();
            mAdapter = new ContactAdapter(getActivity(), contacts);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);

            // Both lists are loaded synchronously before the contact task starts, so they are set
            // before any row is drawn.
            loadBatchNumbers();
            loadAllFriend();
            startLoadContactList();
        }

    }
	
	private void startLoadContactList() {
        swipeRefresh.setRefreshing(true);
        new LoadContactTask().execute();
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// If the activity does not implement the listener, the cast failure is printed and
        	// selectListener stays null, so onNumberSelected then does nothing.
        	selectListener = (ContactSelectListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectListener = null;
        // Drops pending requests tagged with TAG; the handlers' detach checks cover replies that
        // still arrive.
        cancelRequest(TAG);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            	getFragmentManager().popBackStack();
                break;
        }
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	ContactUtil.Contact contact = contacts.get(position);
    	String number = contact.getNumber();
    	number = initNumberFormat(number);
    	String name = contact.getDisplayName();
    	// Only registered numbers go to the listener; any other contact gets a toast naming it.
    	if(batchNumberList.contains(number)) {
    		onNumberSelected(name, number);
    	} else {
    		Toast.makeText(getActivity(), getString(R.string.contact_no_register, name),
    				Toast.LENGTH_SHORT).show();
    	}
    	
	}
    
    private interface SelectNumberListener {
    	
    	void onNumber(String number);
    }
    
    /**
     * The chosen entry of numbers is passed to the listener; a null listener makes a choice do
     * nothing.
     */
    private void showSelectNumberDlg(String name, final String[] numbers, final SelectNumberListener listener) {
    	AlertDialog.Builder bulder = new AlertDialog.Builder(getActivity())
    		.setTitle(name)
    		.setItems(numbers, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						listener.onNumber(numbers[which]);
					}
				}
			});
    	
    	bulder.show();
    }
    
    private void onNumberSelected(String name, String number) {
    	if(selectListener != null) {
    		selectListener.onNumberSelected(name, number);
    	}
    }

    /**
     * Clears the registered numbers so rows fall back to the invite button until results arrive.
     * The update time is recorded when the check starts, not when it ends. With no contacts only
     * the spinner is stopped.
     */
    private void startBatchNumber() {
        if(contacts.size() > 0) {
            swipeRefresh.setRefreshing(true);
            offset = 0;
            batchFailed = false;
            SettingUtil.setNumberUpdateTime(getApp(), (int) (System.currentTimeMillis() / 1000));
            batchNumberList.clear();
            btnEmptyView.setText(R.string.list_loading);
            mAdapter.notifyDataSetChanged();
            handler.sendEmptyMessage(MESSAGE_BATCH);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

	@Override
	String classNameString() {
		return "ContactSelectFragment";
	}
	
	/**
	 * Opens an SMS app through an ACTION_SENDTO smsto: intent with the body prefilled in the
	 * "sms_body" extra.
	 */
	public void sendSmsWithBody(Context context, String phoneNumber, String body) {  
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);  
        sendIntent.setData(Uri.parse("smsto:" + phoneNumber));  
        sendIntent.putExtra("sms_body", body);  
        context.startActivity(sendIntent);  
    }
	
	private void invite(String number) {
		swipeRefresh.setRefreshing(true);
		addRequest(RequestManager.invite(number, inviteHandler), TAG);
	}
	
	private void addFriend(String number) {
		swipeRefresh.setRefreshing(true);
		addRequest(RequestManager.addFriend(false, number, addFriendHandler), TAG);
	}
	
	/**
	 * The normalized number goes into both lists, so the row's button disappears at once. The
	 * friend is written to the database on a background thread; the stored setting string is not
	 * updated here.
	 */
	private void addFriendSuccess(Friend friend) {
		if(friend != null) {
			String number = friend.getNumber();
			number = initNumberFormat(number);
			friendList.add(number);
			batchNumberList.add(number);
			mAdapter.notifyDataSetChanged();
			new SaveFriendTask().execute(friend);
		}
	}
	
	private class SaveFriendTask extends AsyncTask<Friend, Void, Void> {

		@Override
		protected Void doInBackground(Friend... params) {
			DB.get().addFriend(params[0]);
			return null;
		}
		
	}
	
	/**
	 * Reads contacts off the main thread; onPostExecute then passes the result to
	 * onLoadContactFinish on the main thread.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, ArrayList<ContactUtil.Contact>> {

		@Override
		protected ArrayList<ContactUtil.Contact> doInBackground(Void... params) {
			return ContactUtil.getContactList(getActivity());
		}

		@Override
		protected void onPostExecute(ArrayList<ContactUtil.Contact> result) {
			super.onPostExecute(result);
			onLoadContactFinish(result);
		}
		
	}
	
	/**
	 * The parameter shadows the field; its items are copied into the field's list because the
	 * adapter holds that instance. After loading, the empty view changes from the loading text to
	 * the no-contacts text.
	 */
	private void onLoadContactFinish(ArrayList<ContactUtil.Contact> contacts) {
		if(!isFragmentDetach()) {
			swipeRefresh.setRefreshing(false);
			this.contacts.clear();
			this.contacts.addAll(contacts);
			mAdapter.notifyDataSetChanged();
			btnEmptyView.setText(R.string.contact_empty);
			
			textCount.setText(getString(R.string.contact_count, contacts.size()));
			if(isUpdateNeeded()) {
	            startBatchNumber();
	        } else {
	            reOrderList();
	        }
		}
	}
	
	/**
	 * Example: "+86 123-4567-8901" loses spaces and dashes, then the "+86" prefix, giving
	 * "12345678901"; another code such as "+1 555" keeps its digits as "1555". Null or empty input
	 * is returned unchanged.
	 */
	private String initNumberFormat(String number) {
    	if(!TextUtils.isEmpty(number)) {
    		number = number.replaceAll(" ", "");
    		number = number.replaceAll("-", "");
    		if(number.startsWith("+86")) {
    			number = number.substring(3);
    		}
    		number = number.replaceAll("\\+", "");
    	}
    	
    	return number;
    }
	
	/**
	 * Holds the normalized number of the row it was set on and starts an add-friend request for
	 * it.
	 */
	private class AddFriendListener implements View.OnClickListener {
		
		private final String number;
		private AddFriendListener(String number) {
			this.number = number;
		}

		@Override
		public void onClick(View v) {
			addFriend(number);
		}
	}
	
	/**
	 * Opens an SMS to the number with an invite text built from the user's own phone, then runs an
	 * AddEventTask.
	 */
	private class InviteListener implements View.OnClickListener {
		
		private final String number;
		private InviteListener(String number) {
			this.number = number;
		}

		@Override
		public void onClick(View v) {
			String content = getString(R.string.invite_content,
					SettingUtil.getPhone(getActivity()));
			sendSmsWithBody(getActivity(), number, content);
			new AddEventTask(3, null, null)
				.execute();
		}
		
	}
	
	/**
	 * Each row's button depends on its normalized number: friends get no button, registered
	 * numbers get add-friend, all others get invite. The friend check comes first, so a friend who
	 * is also registered shows no button.
	 */
	private class ContactAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		private final ArrayList<ContactUtil.Contact> contactArrayList;

		public ContactAdapter(Context context, ArrayList<ContactUtil.Contact> contactArrayList) {
			inflater = LayoutInflater.from(context);
			this.contactArrayList = contactArrayList;
		}

		@Override
		public int getCount() {
			return contactArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return contactArrayList.get(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
			// Only a recycled view that already carries a holder is reused; otherwise a new row is
			// inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.layout_contact_item, parent, false);

                holder = new ViewHolder(convertView);

				convertView.setTag(holder);

			}else{
                holder = (ViewHolder) convertView.getTag();
            }

			ContactUtil.Contact contact = contactArrayList.get(position);
			holder.textName.setText(contact.getDisplayName());
			holder.textNumber.setText(contact.getNumber());

            String number = initNumberFormat(contact.getNumber());
			if(friendList.contains(number)) {
				holder.btnInvite.setVisibility(Button.GONE);
				// Rows are recycled, so the old click listener is cleared together with hiding the
				// button.
				holder.btnInvite.setOnClickListener(null);
			} else if(batchNumberList.contains(number)){
				holder.btnInvite.setText(R.string.add_friend);
				holder.btnInvite.setVisibility(Button.VISIBLE);
				holder.btnInvite.setOnClickListener(new AddFriendListener(number));
			} else {
				holder.btnInvite.setText(R.string.invite_register);
                holder.btnInvite.setVisibility(Button.VISIBLE);
                holder.btnInvite.setOnClickListener(new InviteListener(number));
            }
			
			return convertView;
		}

        class ViewHolder {
            final TextView textName;
            final TextView textNumber;
            final Button btnInvite;

            public ViewHolder(View convertView) {
                textName = (TextView)convertView.findViewById(R.id.text_name);
                textNumber = (TextView)convertView.findViewById(R.id.text_number);
                btnInvite = (Button) convertView.findViewById(R.id.btn_invite);
            }
        }

	}
}
