/*
 * Binds chat rows from a database cursor into a RecyclerView and picks one of several row layouts
 * for each message. getItemViewType maps the row's message_type column to a view type; for plain
 * text it also compares the row with the one before it to choose a grouped layout.
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Both methods move
 * the shared cursor, so each reader positions it first, and onBindViewHolder returns it to its own
 * row at the end. Received images and documents download on tap, and pendingDownloadIds tracks the
 * rows in progress across rebinds.
 */
package com.elvalio.revechatsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;
import com.elvalio.revechatsdk.Utility.DateParts;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.SdkConfig;
import com.elvalio.revechatsdk.transfer.DownloadFileTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatListCursorAdapter extends RecyclerView.Adapter {
	/**
	 * Holds every view that any row layout may contain; findViewById returns null for ids missing
	 * from the inflated layout, so a bind branch may only touch the fields its own layout has.
	 */
	public static final class MessageViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public TextView messageView;
		public TextView timeView;
		public TextView welcomeView;
		public ImageView imageView;
		public TextView dateView;
		View rootView;
		public ImageView mapView;
		public LinearLayout downloadLayout;
		public ProgressBar progressBar;
		public TextView sizeView;
		public LinearLayout typingLayout;

		public MessageViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			nameView = (TextView) itemView.findViewById(AppResources.Ids.nameView);
			messageView = (TextView) itemView.findViewById(AppResources.Ids.messageView);
			timeView = (TextView) itemView.findViewById(AppResources.Ids.timeView);
			imageView = (ImageView) itemView.findViewById(AppResources.Ids.imageView);
			dateView = (TextView) itemView.findViewById(AppResources.Ids.dateView);
			mapView = (ImageView) itemView.findViewById(AppResources.Ids.mapView);
			downloadLayout = (LinearLayout) itemView.findViewById(AppResources.Ids.downloadLayout);
			progressBar = (ProgressBar) itemView.findViewById(AppResources.Ids.progressBar);
			sizeView = (TextView) itemView.findViewById(AppResources.Ids.size);
			welcomeView = (TextView) itemView.findViewById(AppResources.Ids.welcomeMessage);
			typingLayout = (LinearLayout) itemView.findViewById(AppResources.Ids.layout_typing);
		}
	}

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they
	 * differ from the message_type column values, e.g. message_type 3 becomes
	 * VIEW_TYPE_IMAGE_SENT, which is 6.
	 */
	private static final int VIEW_TYPE_MESSAGE_SENT = 1;
	private static final int VIEW_TYPE_MESSAGE_RECEIVED = 3;
	private static final int VIEW_TYPE_MESSAGE_RE_INCOMING = 4;
	private static final int VIEW_TYPE_WELCOME = 5;
	private static final int VIEW_TYPE_IMAGE_SENT = 6;
	private static final int VIEW_TYPE_DOC_SENT = 7;
	private static final int VIEW_TYPE_LOCATION = 8;
	private static final int VIEW_TYPE_IMAGE_RECEIVE = 9;
	private static final int VIEW_TYPE_DOC_RECEIVE = 10;
	private static final int VIEW_TYPE_TYPING_RECEIVE = 11;
	private static final int VIEW_TYPE_TYPING_SENT = 12;
	/**
	 * The message_type mapping never yields this value; getItemViewType returns it only when a
	 * sent text follows another sent text on the same day.
	 */
	private static final int VIEW_TYPE_REPEATED_MESSAGE = 2;

	String logTag = "ChatListCursorAdapter";
	Activity activity;
	Cursor cursor;
	/**
	 * Row _id values whose download is running; it lives in the adapter rather than a holder, so a
	 * recycled or rebound row still shows its progress bar.
	 */
	ArrayList<Long> pendingDownloadIds = new ArrayList<>();
	ChatFragment chatFragment;

	@Override
	public final int getItemCount() {
		// The cursor stays null until swapCursor supplies one, so the list starts empty.
		if (cursor == null) {
			return 0;
		}
		return cursor.getCount();
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int cursorPosition) {
		final MessageViewHolder holder = (MessageViewHolder) viewHolder;

		AppLogger.logDebug(logTag, "onBindViewHolder: " + cursorPosition);

		if (cursor == null) {
			return;
		}

		cursor.moveToPosition(cursorPosition);

		// Columns are read before getItemViewType is called, because for text rows that call
		// leaves the cursor on the previous row.
		final String message = cursor.getString(cursor.getColumnIndex("message"));
		int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
		long time = cursor.getLong(cursor.getColumnIndex("time"));
		final String peerName = cursor.getString(cursor.getColumnIndex("pear_name"));
		AppLogger.logDebug(logTag, "pearName:" + peerName);
		AppLogger.logDebug(logTag, "messageType:" + messageType);
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));

		int viewType = getItemViewType(cursorPosition);
		// Typing rows have no time, name or date, so binding ends here; the received indicator
		// shows typingLayout and the sent one hides it.
		if (viewType == VIEW_TYPE_TYPING_RECEIVE) {
			holder.typingLayout.setVisibility(View.VISIBLE);
			cursor.moveToPosition(cursorPosition);
			return;
		} else if (viewType == VIEW_TYPE_TYPING_SENT) {
			holder.typingLayout.setVisibility(View.GONE);
			cursor.moveToPosition(cursorPosition);
			return;
		}

		holder.timeView.setText(ChatUtils.formatTime(time));

		switch (viewType) {
		// Grouped follow-up rows (REPEATED_MESSAGE, RE_INCOMING) don't match these cases and fall
		// to default, where the name is hidden.
		case VIEW_TYPE_MESSAGE_SENT:
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText("Me");
			break;
		case VIEW_TYPE_MESSAGE_RECEIVED:
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(peerName);
			break;
		case VIEW_TYPE_IMAGE_SENT: {
			// the message holds the local path of the sent image
			File imageFile = new File(message);
			// If the sent image file no longer exists, a placeholder background is set in place of
			// a bitmap.
			if (imageFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				holder.imageView.setImageBitmap(bm);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// A transition name that is unique per row _id marks this view for a
				// shared-element transition; the view is passed on to openImageFragment.
				ViewCompat.setTransitionName(holder.imageView, "myImage_" + id);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chatFragment.openImageFragment(id, message, holder.imageView);
					}
				});
				break;
			}
			holder.imageView.setBackgroundResource(AppResources.Drawables.revechatsdk_ic_support_img_missing);
			break;
		}
		case VIEW_TYPE_DOC_SENT:
			holder.imageView.setBackgroundResource(AppResources.Drawables.revechatsdk_document);
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatFragment.openDocument(message);
				}
			});
			break;
		case VIEW_TYPE_LOCATION: {
			// getItemViewType steps back a row only for text types, so for location rows the
			// cursor is still on this row here.
			String locationJson = cursor.getString(cursor.getColumnIndex("message"));
			String latitudeText = null;
			String longitudeText = null;
			try {
				JSONObject jsonRootObject = new JSONObject(locationJson);
				latitudeText = jsonRootObject.getString("lat");
				longitudeText = jsonRootObject.getString("lon");
			} catch (Exception e) {
				AppLogger.logWarning(logTag, e);
			}
			// Missing or malformed location JSON skips the map entirely; the parse error is only
			// logged.
			if (latitudeText == null || longitudeText == null) {
				break;
			}
			final double latitude = Double.parseDouble(latitudeText);
			final double longitude = Double.parseDouble(longitudeText);
			// Snapshot files are keyed by coordinates, e.g. lat 23.5 and lon 90.25 give
			// ".../Loc_23.5_90.25.jpg" inside the location folder.
			final String path = AppUtils.getStorageDirectory(activity) + "/"
					+ activity.getString(AppResources.Strings.revechatsdk_location_folder) + "/Loc_" + latitude + "_" + longitude + ".jpg";
			final File file = new File(path);
			AppLogger.logError(logTag, "location in bind view is " + path);
			// The snapshot appears only if a file for these exact coordinates was saved earlier;
			// otherwise no bitmap is set here.
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				holder.mapView.setImageBitmap(bm);
			}

			holder.mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a map query at the coordinates, labelled with the peer's name;
					// setPackage limits the intent to the maps app package.
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?z=12&t=m&q=loc:" + latitude + "+" + longitude + " (" + peerName + ")"));
					intent.setPackage("com.google.android.apps.maps");
					chatFragment.startActivity(intent);
				}
			});
			break;
		}
		case VIEW_TYPE_IMAGE_RECEIVE: {
			AppLogger.logDebug(logTag, "VIEW_TYPE_IMAGE_RECEIVE");
			String thumbName = null, file_name = null;
			int size = 0;
			// A received image is described by JSON with thumb and image file names and a size; on
			// any parse failure the names stay null and the size is 0, so no size text is shown.
			try {
				JSONObject jsonRootObject = new JSONObject(message);
				thumbName = jsonRootObject.getString("thumb");
				file_name = jsonRootObject.getString("image");
				size = jsonRootObject.getInt("size");
			} catch (Exception e) {
				AppLogger.logWarning(logTag, e);
				size = 0;
			}

			final String imagesDir = String.valueOf(FileUtils.getImagesReceiveDirectory(activity));
			final String path = imagesDir + "/" + file_name;
			AppLogger.logDebug(logTag, "receive image path:" + path);
			final File previousFile = new File(path);
			// The file name comes from message data, so the resolved path must stay inside the
			// images folder; otherwise the row shows the placeholder, and the bitmap and listener
			// left from an earlier binding are cleared.
			if (!isWithinDirectory(imagesDir, previousFile)) {
				holder.imageView.setImageBitmap(null);
				holder.imageView.setOnClickListener(null);
				holder.imageView.setBackgroundResource(AppResources.Drawables.revechatsdk_ic_support_img_missing);
				holder.downloadLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				break;
			}
			// The full image is already on disk: show it, open it on tap, and hide both download
			// controls.
			if (previousFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				holder.imageView.setImageBitmap(bm);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewCompat.setTransitionName(holder.imageView, "myImage_" + id);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chatFragment.openImageFragment(id, path, holder.imageView);
					}
				});
				holder.downloadLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
			} else {
				// Download file
				String thumb;
				// Without the full image, the thumbnail from the thumbs folder stands in, under
				// the same folder check.
				String thumbDir = String.valueOf(FileUtils.getThumbDirectory(activity));
				thumb = thumbDir + "/" + thumbName;
				File thumbFile = new File(thumb);
				if (isWithinDirectory(thumbDir, thumbFile) && thumbFile.exists()) {
					Bitmap thumbBitmap = BitmapFactory.decodeFile(thumb);
					holder.imageView.setImageBitmap(thumbBitmap);
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

					// The download URL is the configured base with the bare file name appended.
					final String url = SdkConfig.downloadUrl + file_name;

					final String finalPath = path;
					holder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// A tap marks the row pending and starts the download; the
							// notifyDataSetChanged after execute rebinds at once so this row
							// switches to its progress bar.
							pendingDownloadIds.add(id);
							DownloadFileTask.execute(activity, url, finalPath, new DownloadFileTask.Callback() {
								@Override
								public void onResult(boolean success) {

									// Long.valueOf makes this remove(Object), which drops the id
									// by value; remove(int) would treat the id as a list index.
									// The rebind that follows picks the row's state from whether
									// the file now exists at finalPath.
									pendingDownloadIds.remove(Long.valueOf(id));
									notifyDataSetChanged();

								}
							});

							notifyDataSetChanged();
						}

					});

					// Pending rows show only the progress bar; other rows show the download
					// layout, with e.g. size 245 shown as "245 kb" when the size is known.
					if (pendingDownloadIds.contains(id)) {
						holder.downloadLayout.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.VISIBLE);
					} else {
						if (size != 0) {
							holder.sizeView.setText(size + " kb");
						}
						holder.downloadLayout.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
					}
				} else {
					// No usable thumbnail: clear the bitmap and listener left by an earlier
					// binding of this recycled holder and show the placeholder, so a tap does
					// nothing.
					holder.imageView.setImageBitmap(null);
					holder.imageView.setOnClickListener(null);
					holder.imageView.setBackgroundResource(AppResources.Drawables.revechatsdk_ic_support_img_missing);
				}
			}

			break;
		}
		// Welcome rows fill nothing here; their text is set after the switch.
		case VIEW_TYPE_WELCOME:
			break;
		case VIEW_TYPE_DOC_RECEIVE: {
			AppLogger.logDebug(logTag, "VIEW_TYPE_DOC_RECEIVE");
			// Received documents use the same JSON layout under the image key, the same folder
			// check against the docs folder, and the same tap-to-download flow as received images,
			// without a thumbnail step.
			holder.imageView.setBackgroundResource(AppResources.Drawables.revechatsdk_document);
			String file_name = null;
			int size = 0;
			try {
				JSONObject jsonRootObject = new JSONObject(message);
				file_name = jsonRootObject.getString("image");
				size = jsonRootObject.getInt("size");
			} catch (Exception e) {
				AppLogger.logWarning(logTag, e);
				size = 0;
			}
			String docsDir = String.valueOf(FileUtils.getDocsReceiveDirectory(activity));
			String path = docsDir + "/" + file_name;
			AppLogger.logDebug(logTag, "receive doc path:" + path);
			File previousFile = new File(path);
			if (!isWithinDirectory(docsDir, previousFile)) {
				holder.downloadLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				break;
			}
			// The document is already downloaded: tapping hands its local path to
			// ChatFragment.openDocument.
			if (previousFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				holder.imageView.setImageBitmap(bm);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewCompat.setTransitionName(holder.imageView, "myImage_" + id);
				final String finalPath = path;
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatFragment.openDocument(finalPath);
					}
				});
				holder.downloadLayout.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
			} else {
				// Download file
				final String url = SdkConfig.downloadUrl + file_name;
				final String finalPath = path;
				// The tap adds the id to pendingDownloadIds and rebinds, then the callback removes
				// it and rebinds again, as for images.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pendingDownloadIds.add(id);
						DownloadFileTask.execute(activity, url, finalPath, new DownloadFileTask.Callback() {
							@Override
							public void onResult(boolean success) {
								pendingDownloadIds.remove(Long.valueOf(id));
								notifyDataSetChanged();
							}
						});
						notifyDataSetChanged();
					}

				});

				if (pendingDownloadIds.contains(id)) {
					AppLogger.logDebug(logTag, "showing loader");
					holder.downloadLayout.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
				} else {
					if (size != 0) {
						holder.sizeView.setText(size + " kb");
					}
					holder.downloadLayout.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.GONE);
				}
			}
			break;
		}
		default:
			// nameView is null when the inflated layout has no such view, so it is checked before
			// use.
			if (holder.nameView != null) {
				holder.nameView.setVisibility(View.GONE);
			}
			break;
		}

		// image, document and location messages carry no text body
		if (messageType != 3 && messageType != 5 && messageType != 6 && messageType != 7 && messageType != 8) {
			holder.messageView.setText(message);
		}

		// Non-welcome rows show a date header only when their day differs from the previous row's
		// day.
		if (viewType != VIEW_TYPE_WELCOME) {
			long previousTime = -1;
			// Row 0 has no predecessor and passes -1 as the previous time.
			if (cursorPosition != 0) {
				// This moves the shared cursor, which is why it is put back on this row at the end
				// of the method.
				cursor.moveToPosition(cursorPosition - 1);
				previousTime = cursor.getLong(cursor.getColumnIndex("time"));
			}

			if (!ChatUtils.isSameDay(previousTime, time)) {
				AppLogger.logDebug(logTag, "different time");
				String date = ChatUtils.formatDate(time);
				holder.dateView.setText(ChatUtils.getDateLabel(activity, date));
				holder.dateView.setVisibility(View.VISIBLE);
			} else {
				AppLogger.logDebug(logTag, "same time");
				holder.dateView.setVisibility(View.GONE);
			}

		} else if (message.equalsIgnoreCase(activity.getString(AppResources.Strings.revechatsdk_agent_join_chat))
				&& !activity.getString(AppResources.Strings.revechatsdk_welcome_message).equalsIgnoreCase("Welcome")) {
			// The agent-join row also shows the configured welcome text, unless that text is the
			// literal default "Welcome" (compared ignoring case).
			holder.welcomeView.setText(activity.getString(AppResources.Strings.revechatsdk_welcome_message));
			holder.welcomeView.setVisibility(View.VISIBLE);
		} else {
			holder.welcomeView.setVisibility(View.GONE);
		}

		// Later calls such as getItemViewType or the next bind may assume the cursor sits on this
		// row.
		cursor.moveToPosition(cursorPosition);
	}

	/**
	 * Inflates one layout per view type; both typing types share the typing notification layout
	 * and differ only in what onBindViewHolder does with typingLayout.
	 */
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = null;
		MessageViewHolder holder = null;
		switch (viewType) {
		case VIEW_TYPE_MESSAGE_SENT:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_outgoing_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_REPEATED_MESSAGE:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_re_outgoing_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_MESSAGE_RECEIVED:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_incoming_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_MESSAGE_RE_INCOMING:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_re_incoming_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_WELCOME:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_agent_status, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_IMAGE_SENT:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_image_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_DOC_SENT:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_doc_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_LOCATION:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.Layouts.revechatsdk_row_chat_location_message, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_IMAGE_RECEIVE:
			view = LayoutInflater.from(viewGroup.getContext())
					.inflate(AppResources.Layouts.revechatsdk_row_chat_image_receive, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_DOC_RECEIVE:
			view = LayoutInflater.from(viewGroup.getContext())
					.inflate(AppResources.Layouts.revechatsdk_row_chat_doc_receive, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_TYPING_RECEIVE:
			view = LayoutInflater.from(viewGroup.getContext())
					.inflate(AppResources.Layouts.revechatsdk_row_chat_typing_notification, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		case VIEW_TYPE_TYPING_SENT:
			view = LayoutInflater.from(viewGroup.getContext())
					.inflate(AppResources.Layouts.revechatsdk_row_chat_typing_notification, viewGroup, false);
			holder = new MessageViewHolder(view);
			break;
		}
		return holder;
	}

	/**
	 * Resolves both paths canonically, removing ".." and symbolic links, and requires the file to
	 * lie strictly below the directory; any IOException counts as outside.
	 */
	private static boolean isWithinDirectory(String directory, File file) {
		try {
			String base = new File(directory).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator stops prefix look-alikes: with base "/d/images",
			// "/d/images2/a" fails and "/d/images/a" passes, while "/d/images/../x" resolves to
			// "/d/x" and fails.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The activity is captured once at construction and used for strings, storage folders and
	 * downloads; the cursor stays null until swapCursor.
	 */
	public ChatListCursorAdapter(ChatFragment chatFragment) {
		this.chatFragment = chatFragment;
		this.activity = chatFragment.getActivity();
		cursor = null;
	}

	@Override
	public final int getItemViewType(int position) {
		AppLogger.logDebug(logTag, "getItemViewType: " + position);

		// Without a cursor every position gets type 0.
		if (cursor == null) {
			return 0;
		}

		cursor.moveToPosition(position);
		int type = cursor.getInt(cursor.getColumnIndex("message_type"));

		AppLogger.logDebug(logTag, "messageType: " + type);

		// message_type values outside 1 to 10 leave the view type at 0.
		int viewType = 0;
		switch (type) {
		case 1:
			viewType = VIEW_TYPE_MESSAGE_SENT;
			break;
		case 2:
			viewType = VIEW_TYPE_MESSAGE_RECEIVED;
			break;
		case 3:
			viewType = VIEW_TYPE_IMAGE_SENT;
			break;
		case 4:
			viewType = VIEW_TYPE_WELCOME;
			break;
		case 5:
			viewType = VIEW_TYPE_DOC_SENT;
			break;
		case 6:
			viewType = VIEW_TYPE_LOCATION;
			break;
		case 7:
			viewType = VIEW_TYPE_IMAGE_RECEIVE;
			break;
		case 8:
			viewType = VIEW_TYPE_DOC_RECEIVE;
			break;
		case 9:
			viewType = VIEW_TYPE_TYPING_RECEIVE;
			break;
		case 10:
			viewType = VIEW_TYPE_TYPING_SENT;
			break;
		}

		AppLogger.logDebug(logTag, "viewType:" + viewType);
		// Only plain sent and received texts are grouped with the row before them.
		if (viewType == VIEW_TYPE_MESSAGE_SENT || viewType == VIEW_TYPE_MESSAGE_RECEIVED) {

			String name = cursor.getString(cursor.getColumnIndex("pear_name"));
			long time1 = cursor.getLong(cursor.getColumnIndex("time"));
			DateParts dateParts1 = new DateParts(time1);
			if (position != 0) {
				// Leaves the cursor on the previous row; onBindViewHolder reads its columns before
				// calling this and repositions afterwards.
				cursor.moveToPosition(position - 1);

				int column = cursor.getInt(cursor.getColumnIndex("message_type"));
				String previousName = cursor.getString(cursor.getColumnIndex("pear_name"));
				long time2 = cursor.getLong(cursor.getColumnIndex("time"));
				DateParts dateParts2 = new DateParts(time2);
				// check for repetitions
				if (dateParts1.year == dateParts2.year && dateParts1.month == dateParts2.month && dateParts1.day == dateParts2.day) {
					// Grouping needs the same calendar day and the same message_type. A received
					// text also needs the same peer name, ignoring case, so "Support" after
					// "support" gives RE_INCOMING, while a sent text after a sent text always
					// gives REPEATED_MESSAGE; a received text after a sent one stays RECEIVED.
					if (type == column) {
						if (name != null && name.equalsIgnoreCase(previousName) && type == 2) {
							viewType = VIEW_TYPE_MESSAGE_RE_INCOMING;
						} else if (type == 1) {
							viewType = VIEW_TYPE_REPEATED_MESSAGE;
						}
					}
				}
			}
		}
		return viewType;
	}

	/**
	 * Installs the new cursor, rebinds everything and returns the previous cursor without closing
	 * it.
	 */
	public final Cursor swapCursor(Cursor newCursor) {
		// Passing the current cursor again changes nothing, triggers no rebind and returns null
		// rather than the cursor.
		if (cursor == newCursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		return oldCursor;
	}
}
