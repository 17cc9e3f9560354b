/*
 * Lets the user finish creating a group chat or edit an existing one, covering its name, photo and
 * member list. onCreate reads the launch extras, works out membership and admin status from the
 * database, sets which controls are usable and fills the member list from selectedMembers. The
 * done button either creates the group or compares selectedMembers with previousMembers and sends
 * rename, add and remove commands through sendGroupCommand. A photo flows from
 * showImageSourceDialog through a permission request, a camera or gallery activity,
 * onActivityResult and startCrop to showProfilePicture, which sets profilePictureChanged for
 * saveGroupPhoto. Two local receivers, registered in onCreate and unregistered in onDestroy,
 * report creation progress and finished photo downloads.
 */
package com.elvalio.itelmobiledialer.ims.group;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.ContactDataHelper;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.FullscreenCameraCaptureActivity;
import com.elvalio.itelmobiledialer.ims.a.GroupChatCreator;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerEventBus;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.DialerServiceListener;
import com.elvalio.itelmobiledialer.ims.chatWindow.group.Group;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.databaseUtil.DBTaskIdentifier;
import com.elvalio.itelmobiledialer.util.databaseUtil.DbTaskRunner;
import com.elvalio.itelmobiledialer.util.databaseUtil.QueryCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implements DialerServiceListener so that, once onCreate adds it to DialerEventBus, onDialerEvent
 * can refresh the screen when group info or membership changes. It is removed from the bus in
 * onDestroy.
 */
public class CreateGroupFinalizeActivity extends BaseActivity
        implements DialerServiceListener {

    private RoundedImageView groupPhoto;
    RelativeLayout progressLayout;
    private TextView progressText;
    EditText groupNameField;
    private View doneField;
    private ImageView adminPhoto;
    private TextView adminName;
    TextView chatAdminText;
    View leaveGroupButton, chatAdminRow;
    private RecyclerView participantsList;
    MemberAdapter adapter;
    private ImageView secretChatIcon;
    View addMoreField;

    /**
     * Numbers currently chosen for the group, taken from the launch extras and possibly not
     * normalized. The remove buttons shrink it, and the done handler reads it to build the member
     * list it sends.
     */
    ArrayList<String> selectedMembers;
    /**
     * Membership before this edit, from the launch extras. It is only read in edit mode, where the
     * done handler compares it with the normalized selection.
     */
    ArrayList<String> previousMembers;
    /**
     * These two lists are filled by the done handler in edit mode. For groupType 2,
     * sendGroupCommand reads them directly rather than its argument string.
     */
    ArrayList<String> removedMembers = new ArrayList<String>();
    ArrayList<String> addedMembers = new ArrayList<String>();

    ProgressDialog progressDialog;
    /**
     * originalGroupName is set after the listeners are wired. In edit mode a rename is sent only
     * when the trimmed field text differs from it.
     */
    String groupName, originalGroupName;
    /**
     * Defaults to 1 when the extra is absent. The done handler treats only 1 as creation, while
     * updateEditableControls treats any value other than 0 as creation.
     */
    int createMode;
    public boolean isSmsChat;
    /**
     * groupType 2 keeps membership and name changes in the local database rather than broadcasting
     * them. groupType 0 with encryptionMode 0 restricts editing to the admin. encryptionMode 1
     * shows the secret icon and opens the chat as end-to-end.
     */
    int groupType, encryptionMode = 0;

    public boolean secretChat;
    /**
     * isAdmin is first read from the launch extra, then replaced by comparing the username with
     * the stored creator, and forced to true by updateEditableControls while creating.
     */
    boolean isAdmin, isMember = false;
    /**
     * groupId starts as the launch extra. It is replaced by a generated id when an SMS group is
     * created, or by the id carried in the group_created broadcast.
     */
    String groupId, adminNumber;

    private String ownNumber;
    /**
     * Set to a new image file when the camera option is tapped in showImageSourceDialog. The
     * cancel branches of onActivityResult delete the file it points to.
     */
    Uri imageUri;
    private Uri selectedImageUri;
    /**
     * Path of the picked or cropped picture. saveGroupPhoto uses it only when
     * profilePictureChanged is true, and that flag is set only after showProfilePicture decodes
     * the image successfully.
     */
    String profilePicturePath;
    boolean profilePictureChanged;


    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // These keys match the ones the add-more handler writes when it relaunches the selection
        // screen, so the state survives a round trip. The casts assume the extras hold ArrayLists
        // of strings.
        selectedMembers = (ArrayList<String>) getIntent().getSerializableExtra("SELECTED_LIST");
        groupName = getIntent().getStringExtra("GROUP_NAME");
        createMode = getIntent().getIntExtra("CREATE", 1);
        groupType = getIntent().getIntExtra("group_type", 1);
        isSmsChat = getIntent().getBooleanExtra("IS_SMS_CHAT", false);
        secretChat = getIntent().getBooleanExtra("SECRET_CHAT", false);
        encryptionMode = getIntent().getIntExtra("is_encrypted", 0);
        groupId = getIntent().getStringExtra("GROUP_ID");
        previousMembers = (ArrayList<String>) getIntent().getSerializableExtra("PREVIOUS_LIST");
        // The Boolean is unboxed here, but the value is provisional: it is recomputed from the
        // stored group creator further down.
        isAdmin = (Boolean) getIntent().getSerializableExtra("IS_GROUP_CHAT_CREATOR");
        // Kept so that, when creating, the admin row can show the user's own number.
        ownNumber = AppPrefs.getUsername();
        setContentView(R.layout.group_finalize_activity);

        // Registration has to happen before the screen can react to GroupInfoUpdate or
        // GroupLeftOrJoined events. onDestroy removes it.
        DialerEventBus.addListener(this);

        addMoreField = findViewById(R.id.group_add_more_field);
        leaveGroupButton = findViewById(R.id.leave_group_button);
        groupPhoto = findViewById(R.id.group_group_photo);
        progressLayout = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        secretChatIcon = findViewById(R.id.iv_secret_chat);
        groupNameField = findViewById(R.id.group_group_name_field);
        doneField = findViewById(R.id.group_done_field_2);
        adminPhoto = findViewById(R.id.iv_photo);
        adminName = findViewById(R.id.tv_name);
        chatAdminText = findViewById(R.id.tv_chat_admin);
        chatAdminRow = findViewById(R.id.rl_chat_admin);
        participantsList = findViewById(R.id.rvParticipants);

        groupNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // group names are limited to 40 characters
                if (s.length() > 40) {
                    // Setting the text fires this listener again, but the second pass sees exactly
                    // 40 characters and does nothing. For example, pasting 45 characters keeps the
                    // first 40.
                    groupNameField.setText(s.toString().substring(0, 40));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the value 1 counts as encrypted. Any other value hides the icon.
        if (encryptionMode == 1) {
            secretChatIcon.setVisibility(View.VISIBLE);
        } else {
            secretChatIcon.setVisibility(View.GONE);
        }

        leaveGroupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The admin is blocked here with a toast, and the activity stays open.
                if (isAdmin) {
                    ToastUtil.showToast(getString(R.string.admin_will_not_be_able_leave_group));
                    return;
                }

                // The argument is the username stored in the DialerPref preferences, or an empty
                // string if none is stored. The caller gets RESULT_OK with an empty intent.
                // updateEditableControls hides this button for groupType 2 and for admins.
                sendGroupCommand(CreateGroupFinalizeActivity.this, "leavegroup", groupId, getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", ""));
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        addMoreField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The HashSet removes duplicate numbers before the list is handed back to the
                // selection screen, and it does not keep their order.
                HashSet<String> uniqueMembers = new HashSet<String>(selectedMembers);
                ArrayList uniqueMemberList = new ArrayList<String>(uniqueMembers);

                Intent intent;
                // SMS groups go back to the SMS selection screen and all other groups to the
                // regular one. The typed name and all mode flags are passed along so the selection
                // screen can return them.
                if (isSmsChat) {
                    intent = new Intent(CreateGroupFinalizeActivity.this, CreateSMSGroupActivity.class);
                } else {
                    intent = new Intent(CreateGroupFinalizeActivity.this, CreateGroupActivity.class);
                }
                intent.putExtra("SELECTED_LIST", uniqueMemberList);
                intent.putExtra("PREVIOUS_LIST", previousMembers);
                intent.putExtra("GROUP_NAME", groupNameField.getText().toString());
                intent.putExtra("CREATE", createMode);
                intent.putExtra("GROUP_ID", groupId);
                intent.putExtra("IS_GROUP_CHAT_CREATOR", isAdmin);
                intent.putExtra("IS_SMS_CHAT", isSmsChat);
                intent.putExtra("group_type", groupType);
                intent.putExtra("is_encrypted", encryptionMode);

                startActivity(intent);
                // Passing zero for both animations switches screens without a transition. This
                // activity then finishes, because the selection screen is expected to start a
                // fresh one.
                overridePendingTransition(0,0);
                finish();
            }
        });


        doneField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is trimmed before validation, so a name of only spaces counts as
                // empty.
                groupName = groupNameField.getText().toString().trim();
                // Every entry is counted, including the user's own number when onCreate added it.
                // For example, own number plus one contact gives a size of 2 and passes.
                if (selectedMembers.size() < 2) {
                    ToastUtil.showWarning(AppContextHolder.appContext.getString(R.string.please_select_at_least_one_contact));
                    return;
                }

                if (groupName == null || groupName.trim().length() <= 0) {
                    ToastUtil.showWarning(AppContextHolder.appContext.getString(R.string.please_enetr_group_name));
                    return;
                }

                // Normalizing makes the sent list and the membership comparison below use the same
                // number format as Member.number.
                ArrayList<String> membersToCreate = new ArrayList<String>();
                for (String mem : selectedMembers) {
                    membersToCreate.add(NetworkUtil.normalizeNumber(mem));
                }

                if (createMode == 1) {
                    // A plain "finish" action goes out through Context.sendBroadcast, not the
                    // local manager, before the group is created.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("finish");
                    sendBroadcast(intentBroadcast);

                    String[] groupMembers = membersToCreate.toArray(new String[membersToCreate.size()]);
                    if (isSmsChat) {
                        groupChatCreator = new GroupChatCreator();
                        // The SMS group id is the current millisecond time followed by a fixed
                        // suffix. The group is created locally and its chat opened at once,
                        // without waiting for any reply.
                        groupId = System.currentTimeMillis() + "groupsmschat";
                        AppPrefs.getUsername();
                        GroupChatCreator.createGroup(CreateGroupFinalizeActivity.this, groupMembers, groupName, groupId);
                        ChatWindowLauncher.openChatWindow(CreateGroupFinalizeActivity.this, groupId, true, isSmsChat, encryptionMode == 1);
                        overridePendingTransition(0,0);
                        finish();
                    } else {
                        // The server-side group is only requested here. progressReceiver opens the
                        // chat and closes this screen when the group_created message arrives, and
                        // the dialog shown meanwhile can be cancelled.
                        sendCreateGroupBroadcast(CreateGroupFinalizeActivity.this, groupMembers, groupName, Integer.toString(groupType), Integer.toString(encryptionMode));
                        showCreatingGroupDialog(CreateGroupFinalizeActivity.this);
                    }

                } else {
                    // Edit mode. The rename goes first, and only when the name actually changed
                    // from the one the screen opened with.
                    if (originalGroupName != null && !originalGroupName.equals(groupName))
                        sendGroupCommand(CreateGroupFinalizeActivity.this, "changegroupname", groupId, groupName);

                    // Worked example: previous [A, B, C] and selected [A, C, D] give removed [B]
                    // and added [D]. Matching uses String.equals, so previousMembers must already
                    // be in the normalized format to match.
                    for (String mem : previousMembers) {
                        if (!membersToCreate.contains(mem)) {
                            removedMembers.add(mem);
                        }
                    }

                    for (String mem : membersToCreate) {
                        if (!previousMembers.contains(mem)) {
                            addedMembers.add(mem);
                        }
                    }

                    // Removed numbers are sent as one ";"-joined string, for example "B;E". The
                    // add command below uses the same format.
                    if (removedMembers.size() != 0)
                        sendGroupCommand(CreateGroupFinalizeActivity.this, "removegroupmember", groupId, NetworkUtil.join(";", removedMembers.toArray(new String[removedMembers.size()])));

                    if (addedMembers.size() != 0) {
                        Log.d("Halvard", "adding member in SMS group chat");
                        sendGroupCommand(CreateGroupFinalizeActivity.this, "addgroupmember", groupId, NetworkUtil.join(";", addedMembers.toArray(new String[addedMembers.size()])));
                    }

                    // When a new photo was chosen, the progress layout stays up and
                    // progressReceiver closes the screen once it gets PROGRESS "done". Otherwise
                    // the screen finishes straight away.
                    if (profilePictureChanged) {
                        progressLayout.setVisibility(View.VISIBLE);
                        saveGroupPhoto(CreateGroupFinalizeActivity.this, groupId, profilePicturePath);
                    } else
                        finish();
                }
            }
        });

        // Cancel behaves exactly like the back key, so nothing is sent.
        findViewById(R.id.group_cancel_field_2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tapping the photo starts the chain that ends in showProfilePicture.
        // updateEditableControls can make the photo unclickable.
        groupPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog(CreateGroupFinalizeActivity.this);
            }
        });

        // Captured before any edits. The done handler compares against it to decide whether to
        // send changegroupname.
        originalGroupName = groupName;
        // True only when group_table marks the user as a member (member = 1) of groupId.
        // updateEditableControls reads this to decide whether the screen is editable at all.
        isMember = DataHelper.getDefaultInstance().getMemberFlag(groupId) == 1;
        // The creator number read from the database also decides which number showMembers leaves
        // out of the list.
        adminNumber = DataHelper.getInstance(CreateGroupFinalizeActivity.this).getGroupCreatorNumber(groupId);

        // A plain string comparison, so the stored creator must use the same format as the
        // username for the user to count as admin.
        isAdmin = AppPrefs.getUsername().equals(adminNumber);

        // Adds the own number when it is missing. showMembers still leaves out whichever number is
        // the admin.
        if (isMember && !selectedMembers.contains(AppPrefs.getUsername())) {
            selectedMembers.add(AppPrefs.getUsername());
        }

        // Must run after isAdmin and isMember are computed above and before showMembers. When
        // creating, it forces isAdmin to true, and the adapter reads that flag to decide whether
        // to show remove buttons.
        updateEditableControls();

        // A null name leaves the field empty. The hint and any layout default stay as they are.
        if (groupName != null) {
            groupNameField.setText(groupName);
        }

        // Shows the stored group image, or the default group drawable when none is recorded.
        loadGroupPhoto(groupId);

        // This runs after updateEditableControls, so while creating the admin row shows the user's
        // own number. showMembers then leaves that number out of the list.
        if (createMode == 1) {
            adminNumber = ownNumber;
        }

        // The admin row is hidden when the creator number is null or empty. Otherwise it shows the
        // contact name and cached photo, and tapping it offers to add the admin to contacts.
        if (adminNumber == null || adminNumber.equals("")) {
            chatAdminRow.setVisibility(View.GONE);
        } else {
            String adminDisplayName = ContactDataHelper.getDisplayName(adminNumber);
            adminName.setText(adminDisplayName);
            String photoPath = PhotoCache.resolvePhotoPath(adminNumber);
            ImageUtil.load(photoPath, adminPhoto, R.drawable.person_icon);

            chatAdminRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatWindowLauncher.addToContacts(adminNumber);
                }
            });
        }

        // Must come after adminNumber is final, because showMembers filters on it.
        showMembers();

        // The progress and message actions both go to progressReceiver, which tells them apart by
        // their extras.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.elvalio.itelmobiledialer.progressintent");
        iFilter.addAction("com.elvalio.itelmobiledialer.messageintent");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, iFilter);

        IntentFilter mFilter = new IntentFilter("com.elvalio.itelmobiledialer.signal");
        LocalBroadcastManager.getInstance(this).registerReceiver(signalReceiver, mFilter);

        // For an existing group, a forced refresh of its info is requested through the GUI intent.
        // GroupInfoUpdate events in onDialerEvent then reload the name and photo.
        if (!TextUtils.isEmpty(groupId)) {
            Intent groupUpdateIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            groupUpdateIntent.putExtra("FORCE_UPDATE_GROUP_INFO", groupId);
            LocalBroadcaster.send(groupUpdateIntent);
        }
    }

    /**
     * One row of the member list. The number is normalized in the constructor so the remove button
     * can match it against normalized selectedMembers entries. The name and photo path are stored
     * as given.
     */
    public final class Member {
        String number;
        String displayName;
        String photoPath;

        Member(String number, String displayName, String photoPath) {
            this.number = NetworkUtil.normalizeNumber(number);
            this.displayName = displayName;
            this.photoPath = photoPath;
        }
    }

    /**
     * Shows the participants and, for an admin, a remove button on each row except the user's own.
     * showMembers swaps in a whole new list instead of editing rows.
     */
    final class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Member> members;

        public MemberAdapter(List<Member> members) {
            this.members = members;
        }

        /**
         * Caches the three row views once, so binding does not look them up again.
         */
        final class MemberViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            TextView nameView;
            ImageView removeView;

            MemberViewHolder(View view) {
                super(view);
                photoView = view.findViewById(R.id.ivPhoto);
                nameView = view.findViewById(R.id.tvName);
                removeView = view.findViewById(R.id.ivRemove);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The member is final so the click listeners below can capture it.
            final Member member = members.get(position);
            if (holder instanceof MemberViewHolder) {
                final MemberViewHolder viewHolder = (MemberViewHolder) holder;

                viewHolder.nameView.setText(member.displayName);
                ImageUtil.load(member.photoPath, viewHolder.photoView, R.drawable.person_icon);

                // Tapping any row, including the user's own, offers to add that number to
                // contacts.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatWindowLauncher.addToContacts(member.number);
                    }
                });

                // The remove button shows only when the user is admin and the row is not the
                // user's own. This compares the normalized row number with the raw username.
                if (!isAdmin || AppPrefs.getUsername().equals(member.number)) {
                    viewHolder.removeView.setVisibility(View.GONE);
                } else {
                    viewHolder.removeView.setVisibility(View.VISIBLE);
                    viewHolder.removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the first selectedMembers entry whose normalized form equals
                            // the row's number, then rebuilds the whole list. The break stops the
                            // loop before the shifted indices are used, so with duplicates [X, X]
                            // one X stays and is still shown.
                            for (int i = 0; i < selectedMembers.size(); i++) {
                                if (member.number.equals(NetworkUtil.normalizeNumber(selectedMembers.get(i)))) {
                                    selectedMembers.remove(i);
                                    showMembers();
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed with attachToRoot false so the row gets its layout params
            // without being added to the parent twice.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_member_list_single_item, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty rather than failing.
            if (members == null) {
                return 0;
            }
            return members.size();
        }

        /**
         * The list is swapped wholesale, so notifyDataSetChanged is needed and every visible row
         * is rebound.
         */
        void replaceMembers(List<Member> members) {
            this.members = members;
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the rows from selectedMembers, skipping any entry equal to adminNumber and looking
     * up each name and cached photo. For example, selected [A, own] with adminNumber own shows
     * only A. The first call creates the adapter and layout manager, and later calls replace the
     * list.
     */
    void showMembers() {
        List<Member> newList = new ArrayList<>();
        for (String member : selectedMembers) {
            if (adminNumber != null && adminNumber.equals(member)) {
                continue;
            }

            Member contactDetail = new Member(member,
                    ContactDataHelper.getDisplayName(member),
                    PhotoCache.resolvePhotoPath(member));
            newList.add(contactDetail);
        }

        if (adapter == null) {
            adapter = new MemberAdapter(newList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this,  LinearLayoutManager.VERTICAL, false);

            participantsList.setLayoutManager(layoutManager);
            participantsList.setAdapter(adapter);
        } else {
            adapter.replaceMembers(newList);
        }
    }

    /**
     * Sets which controls are visible and editable. While creating, the leave button is hidden
     * and the user counts as admin. When isMember is false, the whole screen is read-only.
     * For groupType 0 with no encryption, only the admin may edit. This runs again whenever a
     * member leaves or joins.
     */
    private void updateEditableControls() {

        if (createMode != 0) {
            leaveGroupButton.setVisibility(View.GONE);
            isAdmin = true;

            return;
        }

        if (!isMember) {
            doneField.setVisibility(View.GONE);
            leaveGroupButton.setVisibility(View.GONE);
            addMoreField.setVisibility(View.GONE);
            groupPhoto.setEnabled(false);
            groupPhoto.setClickable(false);
            groupNameField.setEnabled(false);
            doneField.setVisibility(View.INVISIBLE);
            return;
        }

        // Neither admins nor groupType 2 groups can leave from here.
        if (groupType == 2 || isAdmin) {
            leaveGroupButton.setVisibility(View.GONE);
        } else {
            leaveGroupButton.setVisibility(View.VISIBLE);
        }
        // In unencrypted type-0 groups a non-admin only views: no add, rename, photo change or
        // done. Every other combination re-enables all four, which undoes an earlier restriction
        // when this runs again.
        if (groupType == 0 && !isAdmin && encryptionMode == 0) {
            addMoreField.setVisibility(View.GONE);
            groupNameField.setEnabled(false);
            groupPhoto.setClickable(false);
            doneField.setVisibility(View.GONE);
        } else {
            doneField.setVisibility(View.VISIBLE);
            addMoreField.setVisibility(View.VISIBLE);
            groupNameField.setEnabled(true);
            groupPhoto.setClickable(true);
        }
    }

    /**
     * Sends the creation request as a four-item array: the members joined with ";", the name, the
     * type and the encryption flag, all as strings. The receiving side reads this order. For
     * example, members [A, B] with type 1 give ["A;B", name, "1", "0"].
     */
    static void sendCreateGroupBroadcast(CreateGroupFinalizeActivity context, String[] groupMembers, String name, String type, String is_encrypted) {
        Log.e("creategroup", "send broadcast, is_encrypted:" + is_encrypted + " group name: " + name + " group type: " + type);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("creategroup", new String[]{NetworkUtil.join(";", groupMembers), name, type, is_encrypted});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Routes a group command. groupType 2 changes the stored group row directly, while every other
     * type broadcasts the action with [groupId, argument, type, encryption]. For groupType 2 any
     * action other than add, remove or rename does nothing.
     */
    static void sendGroupCommand(CreateGroupFinalizeActivity context, String action, String groupId, String argument) {

        Log.e("members", "" + action + " " + groupId + "  " + context.groupType);

        // The add and remove branches ignore argument and read context.addedMembers or
        // context.removedMembers instead. Those lists must be filled before this is called.
        if (context.groupType == 2) {

            // Appends addedMembers to the stored numbers and writes the joined result back. For
            // example, stored [A, B] plus added [C] stores "A;B;C". Numbers already present are
            // not filtered out.
            if (action.equals("addgroupmember")) {
                String[] storedNumbers = DataHelper.getInstance(context).getGroupNumbers(groupId);
                Log.e("members", "placing");
                if (storedNumbers != null) {
                    Log.e("members", "not null");
                    ArrayList<String> numberList = new ArrayList<String>();
                    for (int i = 0; i < storedNumbers.length; ++i)
                        numberList.add(storedNumbers[i]);
                    for (int i = 0; i < context.addedMembers.size(); ++i)
                        numberList.add(context.addedMembers.get(i));
                    String[] numbers = numberList.toArray(new String[numberList.size()]);

                    // Nothing is written when the group has no stored numbers.
                    DataHelper.getInstance(context).updateGroupNumber(groupId, NetworkUtil.join(";", numbers));

                }

            } else if (action.equals("removegroupmember")) {

                // ArrayList.remove(Object) drops only the first equal entry for each removed
                // number. For example, stored [A, B, C] minus [B] stores "A;C".
                String[] storedNumbers = DataHelper.getInstance(context).getGroupNumbers(groupId);
                if (storedNumbers != null) {

                    ArrayList<String> numberList = new ArrayList<String>();
                    for (int i = 0; i < storedNumbers.length; ++i)
                        numberList.add(storedNumbers[i]);
                    for (int i = 0; i < context.removedMembers.size(); ++i)
                        numberList.remove(context.removedMembers.get(i));
                    String[] numbers = numberList.toArray(new String[numberList.size()]);

                    DataHelper.getInstance(context).updateGroupNumber(groupId, NetworkUtil.join(";", numbers));

                }
            } else if (action.equals("changegroupname")) {
                // For groupType 2 a rename is just a local database update, and nothing is
                // broadcast.
                DataHelper.getInstance(context).updateGroupName(groupId, argument);
            }
        } else {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra(action, new String[]{groupId, argument, context.groupType + "", context.encryptionMode + ""});
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * The dialog is kept on the activity so dismissProgressAndFinish can close it later. It is
     * cancelable, and cancelling it does not stop the pending creation.
     */
    static void showCreatingGroupDialog(CreateGroupFinalizeActivity context) {
        context.progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
        context.progressDialog.setTitle("New Group");
        context.progressDialog.setMessage("Please Wait... New Group Is Being Created");
        context.progressDialog.setIndeterminate(true);
        context.progressDialog.setCancelable(true);
        context.progressDialog.show();
    }

    /**
     * Closes the screen only when a creation dialog exists, so it does nothing if no dialog was
     * ever shown.
     */
    static void dismissProgressAndFinish(CreateGroupFinalizeActivity context) {
        if (context.progressDialog != null) {
            context.progressDialog.dismiss();
            context.finish();
        }
    }

    /**
     * Handles two kinds of local broadcast. PROGRESS updates the progress text, and "done" hides
     * the layout and falls through to finish. A group_created extra opens the new chat, closes
     * this screen and uploads any chosen photo. Anything else is ignored.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            if (extras.containsKey("PROGRESS")) {
                String progress = extras.getString("PROGRESS");
                String callerId = extras.getString("CALLER_ID");
                // A progress update needs both a caller id and a progress value, and is ignored if
                // either is missing.
                if (callerId == null || progress == null)
                    return;

                if (progress.equals("done")) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    // Intermediate progress only updates the label, and the early return keeps the
                    // screen open.
                    progressText.setText(progress + "");
                    return;
                }
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                // groupId must be updated before saveGroupPhoto runs, so the photo is attached to
                // the newly created group.
                groupId = extras.getString("com.elvalio.itelmobiledialer.message.group_created");
                boolean e2e = encryptionMode == 1;
                Log.e("creategroup", "receive broadcast, e2e:" + e2e + ", group id:" + groupId + ", group name:" + groupName + ", group type:" + groupType);

                ChatWindowLauncher.openChatWindow(CreateGroupFinalizeActivity.this, groupId, true, isSmsChat, e2e);
                dismissProgressAndFinish(CreateGroupFinalizeActivity.this);

                // A photo picked before creation is uploaded only now that the group id is known.
                if (profilePicturePath != null && profilePictureChanged) {
                    ToastUtil.showToast(getString(R.string.profilePictureWillBeUploadedInAMoment));
                    saveGroupPhoto(CreateGroupFinalizeActivity.this, groupId, profilePicturePath);
                }
            } else {
                return;
            }


            finish();
        }
    };

    /**
     * Reads the image path stored for the group and falls back to the default group drawable.
     */
    void loadGroupPhoto(String groupId) {
        String photoPath = DataHelper.getDefaultInstance().getGroupImagePath(groupId);
        ImageUtil.load(photoPath, groupPhoto, R.drawable.ic_default_group_image);
    }

    /**
     * Does nothing for a null or empty path. Otherwise it always records the path in the database,
     * but requests the upload broadcast only when the file exists on disk.
     */
    static void saveGroupPhoto(CreateGroupFinalizeActivity context, String groupId, String imagePath) {
        if (imagePath == null || imagePath.length() <= 0)
            return;

        DataHelper.getInstance(context).updateGroupImagePath(groupId, imagePath);
        File f = new File(imagePath);
        if (f.exists()) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("group_profile_pic_upload", new String[]{groupId, imagePath});
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    final void pickImageSource(final String source) {
        PermissionHelper.storage.with(this).request(this, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (source.compareTo("camera") == 0) {
                    Intent intent = new Intent(CreateGroupFinalizeActivity.this, FullscreenCameraCaptureActivity.class);
                    intent.putExtra("KEY_SHOULD_CAPTURE_IMAGE_ONLY", true);
                    startActivityForResult(intent, 55);
                } else {
                    Intent imageIntent = new Intent();
                    imageIntent.setType("image/*");
                    imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(imageIntent, 101);
                }
            }

            @Override
            public void onDenied() {
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        Log.v("dumpActivityStack", "Finishing CreateGroupFinalizeActivity");
    }

    /**
     * Undoes the receiver and listener registrations from onCreate, so no callback reaches a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signalReceiver);
        DialerEventBus.removeListener(this);
        Log.v("dumpActivityStack", "onDestroy CreateGroupFinalizeActivity");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the group photo when the profile-picture-download-finished signal arrives, reading
     * the path from the database again.
     */
    BroadcastReceiver signalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra(SignalBroadcaster.SignalType.GROUP_PROFILE_PICTURE_DOWNLOAD_FINISHED.toString())) {
                loadGroupPhoto(groupId);
            }

        }
    };
    /**
     * Assigned only on the SMS creation path. createGroup itself is called statically.
     */
    GroupChatCreator groupChatCreator;

    /**
     * Dispatches on request code, and every branch is wrapped so any exception is only printed.
     * Camera (55) and gallery (101) results resolve a file and pass it to startCrop, and the crop
     * result sets the picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            CropImageView.CropResult result;

            // The capture screen returns its file path in the resultFilePath extra. A missing file
            // shows an alert, and an empty path does nothing.
            if (requestCode == 55) {
                try {
                    TagLogger.log("Brennick", "CAPTURE_FULLSCREEN_REQUEST");
                    if (resultCode == RESULT_OK) {
                        String fileFullPath = data.getStringExtra("resultFilePath");
                        if (!TextUtils.isEmpty(fileFullPath)) {
                            File file = new File(fileFullPath);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);

                                if (startCrop(uri))
                                    Log.d("groupcreatefinalize", "Crop supported");
                                else
                                    showProfilePicture(profilePicturePath);

                            } else {
                                showAlert(getString(R.string.error_file_path_not_resolved));
                            }

                        }
                    } else
                        ToastUtil.showToast(getString(R.string.cancelled));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                try {
                    // A successful crop turns the cropped Uri into a file path for
                    // showProfilePicture. Both the cancel and success paths then try to delete
                    // temporary source files, and any exception from that is only printed.
                    result = CropImage.getActivityResult(data);
                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        if (resultUri != null) {
                            Log.d("groupcreatefinalize", "Cropped uri not null " + resultUri);
                            profilePicturePath = FileChooserUtils.getPath(this, resultUri);
                            Log.d("groupcreatefinalize", "profile picture path " + profilePicturePath);
                            showProfilePicture(profilePicturePath);

                        } else {

                            Toast.makeText(this, "Image Cropping failed", Toast.LENGTH_SHORT).show();
                            showAlert(getString(R.string.error_image_cropping_failed));
                            Log.d("groupcreatefinalize", "Cropped uri  null ");
                        }

                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d("groupcreatefinalize", "Cropping was canceled ");
                        Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                        deleteFileAtPath(imageUri.getPath());
                    }
                    deleteFileAtPath(selectedImageUri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This return ends the handling, so a crop result is not processed a second time
                // by the block below.
                return;
            }


            try {
                if (requestCode == 100) {

                    if (resultCode == RESULT_OK) {
                        selectedImageUri = imageUri;

                        Log.d("groupcreatefinalize", "Image uri " + selectedImageUri);
                        if (selectedImageUri != null) {
                            profilePicturePath = FileChooserUtils.getPath(this, selectedImageUri);

                            File file = new File(profilePicturePath);
                            if (profilePicturePath == null || !file.exists()) {
                                showAlert(getString(R.string.error_file_path_not_resolved));
                                return;
                            }
                            if (startCrop(Uri.fromFile(file))) {
                                Log.d("groupcreatefinalize", "Crop supported");
                            } else {
                                showProfilePicture(profilePicturePath);
                            }

                        } else {
                            ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.error_no_image_selected));
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.error_no_image_selected));
                        deleteFileAtPath(FileChooserUtils.getPath(CreateGroupFinalizeActivity.this, imageUri));
                    }
                } else if (requestCode == 101) {

                    // Gallery result: the returned Uri is resolved to a file path, which must
                    // exist before cropping. If the cropper cannot run, the picture is shown
                    // uncropped.
                    if (resultCode == RESULT_OK) {
                        selectedImageUri = data.getData();
                        Log.e("groupcreatefinalize", "Image uri " + selectedImageUri);
                        if (selectedImageUri != null) {
                            profilePicturePath = FileChooserUtils.getPath(this, selectedImageUri);
                            Log.e("groupcreatefinalize", "Image path " + profilePicturePath);

                            if (profilePicturePath == null || !new File(profilePicturePath).exists()) {
                                showAlert(getString(R.string.error_file_path_not_resolved));
                                return;
                            }
                            File file = new File(profilePicturePath);

                            if (startCrop(Uri.fromFile(file))) {
                                Log.d("groupcreatefinalize", "Crop supported");
                            } else {
                                showProfilePicture(profilePicturePath);
                            }
                        } else {
                            ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.error_no_image_selected));
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.error_no_image_selected));
                        deleteFileAtPath(FileChooserUtils.getPath(CreateGroupFinalizeActivity.this, imageUri));
                    }
                }

                else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                    result = CropImage.getActivityResult(data);

                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        if (resultUri != null) {
                            profilePicturePath = FileChooserUtils.getPath(this, resultUri);
                            showProfilePicture(profilePicturePath);
                            Log.d("groupcreatefinalize", "Cropped uri not null " + resultUri);
                        }
                    } else {
                        showAlert(getString(R.string.error_image_cropping_failed));
                        if (selectedImageUri != null) {
                            profilePicturePath = FileChooserUtils.getPath(this, selectedImageUri);
                            showProfilePicture(profilePicturePath);
                        }
                        Log.d("groupcreatefinalize", "Cropped uri  null ");
                    }
                } else if (requestCode == 1) {
                    try {
                        if (resultCode == RESULT_OK) {

                            Bundle extras = data.getExtras();
                            Uri resultUri = data.getData();
                            if (resultUri != null) {
                                profilePicturePath = FileChooserUtils.getPath(this, resultUri);
                                showProfilePicture(profilePicturePath);
                                Log.d("groupcreatefinalize", "Cropped uri not null " + resultUri);
                            } else if (extras != null) {
                                Bitmap photo = (Bitmap) extras.getParcelable("data");

                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                                Uri tempUri = Uri.parse(MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), photo, "Title", null));

                                profilePicturePath = FileChooserUtils.getPath(this, tempUri);
                                showProfilePicture(profilePicturePath);
                                Log.d("groupcreatefinalize", "Cropped uri testing " + tempUri);
                            } else {
                                showAlert(getString(R.string.error_image_cropping_failed));
                                if (selectedImageUri != null) {
                                    profilePicturePath = FileChooserUtils.getPath(this, selectedImageUri);
                                    showProfilePicture(profilePicturePath);
                                }
                                Log.d("groupcreatefinalize", "Cropped uri  null ");
                            }
                        } else if (resultCode == RESULT_CANCELED) {
                            Log.d("groupcreatefinalize", "Cropping was canceled ");
                            ToastUtil.showToast(AppContextHolder.appContext.getString(R.string.error_no_image_selected));
                            deleteFileAtPath(FileChooserUtils.getPath(CreateGroupFinalizeActivity.this, imageUri));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns File.delete's result, which is false when the file is missing or cannot be deleted.
     */
    private static boolean deleteFileAtPath(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Decodes a bitmap sampled to the photo view's size and rounds its corners with radius
     * max(width, height) / 2.5, so a 200x200 bitmap gets radius 80. Only a successful decode marks
     * the picture as changed. A failed decode shows the placeholder and leaves the flag unchanged.
     */
    private void showProfilePicture(String profilePicturePath) {
        android.graphics.Bitmap imageBitmap = ProfileManager.decodeSampledBitmap(profilePicturePath, groupPhoto.getHeight(), groupPhoto.getWidth());
        if (imageBitmap != null) {
            RoundedBitmapDrawable roundBitMap = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
            roundBitMap.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.5f);
            groupPhoto.setImageDrawable(roundBitMap);
            profilePictureChanged = true;
        } else {
            groupPhoto.setImageResource(R.drawable.pic_phonebook_no_image);
        }

        Log.d("groupcreatefinalize", "Image file changed " + profilePictureChanged);
    }

    /**
     * Starts the cropper with guidelines and JPEG output into a new image file, and its result
     * arrives as CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE. If the file cannot be created the
     * output Uri stays null and the cropper still starts. Returns false only when no activity can
     * handle the crop.
     */
    private boolean startCrop(Uri uri) {
        boolean cropSupported;
        try {

            Uri outputUri = null;
            try {
                outputUri = Uri.fromFile(NetworkUtil.createImageFile());
            } catch (IOException e) {
                Log.e("groupcreatefinalize", "Exception creating Image File in performCrop - " + e);
                e.printStackTrace();
            }

            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(outputUri).c()
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .a(CropImageView.RequestSizeOptions.RESIZE_INSIDE).b()
                    .a()
                    .start(this);
            //start image cropper activity
            cropSupported = true;
        } catch (ActivityNotFoundException activityNotFoundException) {
            activityNotFoundException.printStackTrace();
            Log.e("groupcreatefinalize", "performCrop: " + activityNotFoundException);
            showAlert(getString(R.string.error_image_cropping_not_supported));
            cropSupported = false;
        }
        return cropSupported;
    }

    /**
     * A message-only dialog with a single OK button that just closes it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setNeutralButton(android.R.string.ok, null);
        Log.d("groupcreatefinalize", "Showing alert dialog: " + message);
        alertBuilder.create().show();
    }

    /**
     * GroupInfoUpdate re-reads the group row asynchronously and, when a row exists, refreshes the
     * member flag, replaces the name field text (discarding any typing) and reloads the photo.
     * GroupLeftOrJoined re-applies which controls are visible and editable.
     */
    @Override
    public final void onDialerEvent(DialerServiceEvent event, String userName) {
        if (event == DialerServiceEvent.GroupInfoUpdate) {
            DbTaskRunner.getInstance().executeRead(DBTaskIdentifier.ReadGroupById,
                    groupId,
                    new QueryCallback() {
                        @Override
                        public void onQueryFinished(Cursor cursor) {
                            if (cursor != null && cursor.moveToFirst()) {
                                Group group = new Group(cursor);
                                // Updated here, but updateEditableControls does not run again
                                // until a GroupLeftOrJoined event.
                                isMember = DataHelper.getDefaultInstance().getMemberFlag(groupId) == 1;

                                groupNameField.setText(group.name);

                                loadGroupPhoto(groupId);
                            }
                        }
                    });
        } else if (event == DialerServiceEvent.GroupLeftOrJoined) {
            updateEditableControls();
        }
    }

    /**
     * Events that carry data are not used on this screen.
     */
    @Override
    public final void onDialerEventData(DialerServiceEvent event, HashMap<String, String> data) {

    }

    /**
     * Shows an untitled dialog with a transparent background offering camera or gallery. The
     * camera choice first prepares a new image file in imageUri, which stays unchanged if creation
     * fails, then asks for camera permission. Both choices close the dialog at once.
     */
    static void showImageSourceDialog(final CreateGroupFinalizeActivity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_show_image_source_options);

        dialog.findViewById(R.id.itemCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    activity.imageUri = Uri.fromFile(NetworkUtil.createImageFile());
                } catch (IOException e) {
                    Log.e("groupcreatefinalize", "Exception creating Image File " + e);
                    e.printStackTrace();
                }

                requestCameraPermission(activity);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.itemGallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.pickImageSource("gallery");
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Camera permission is requested here and storage permission later in pickImageSource, so both
     * must be granted before the capture screen opens.
     */
    static void requestCameraPermission(final CreateGroupFinalizeActivity activity) {
        PermissionHelper.camera.with(activity).request(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                activity.pickImageSource("camera");
            }

            @Override
            public void onDenied() {
            }
        });
    }
}
