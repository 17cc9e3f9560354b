/*
 * Renders an attachment bubble in the chat list and wires its taps. bind first runs the parent
 * bind, which sets the retry and progress views, then picks a preview loader by MIME type: GIFs
 * with embedded metadata, stickers, local images and videos, a static map for locations, an icon
 * for location requests, or a colored text tile for documents. It then attaches long-press
 * selection and a click handler that either toggles the selection or opens the matching viewer,
 * map app, location-request event, document chooser or APK installer. Last, it tints the preview
 * while the parent shows retry or progress, and fades the smoke indicator for queued messages.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.countrycom.bubbletone.R;
import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatMessage;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowLauncher;
import com.elvalio.itelmobiledialer.ims.chatWindow.MessageTypeChecker;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowBridge;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.ChatWindowEvent;
import com.elvalio.itelmobiledialer.ims.chatWindow.bridge.MessageEventRunnable;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.ChatLogger;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.PendingMessageHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.media.FileTypeHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.media.StickerLoader;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.MessageSelection;
import com.elvalio.itelmobiledialer.ims.confide.SmokeEffects;
import com.elvalio.itelmobiledialer.ims.mimeType.MimeType;
import com.elvalio.itelmobiledialer.ims.preview.GifAndStickerPreviewActivity;
import com.elvalio.itelmobiledialer.ims.tenor.tools.glide.GlideLoader;
import com.elvalio.itelmobiledialer.ims.tenor.tools.params.GlideTaskParams;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.File;

public class AttachmentViewHolder extends StatusViewHolder {
	private ImageView previewImage, retryImage, playButton, smokeIndicator;
	private TextView progressLabel;
	private ProgressBar attachProgress;
	private Space confideSpace;
	/**
	 * Set only by the two-argument constructor. On Android O and later the APK branch of the click
	 * handler uses it to check and request the unknown-sources permission; when it is null, the
	 * APK is handed straight to installApk.
	 */
	private Activity activity = null;

	public AttachmentViewHolder(View itemView) {
		super(itemView);
		previewImage = itemView.findViewById(R.id.ivPreview);
		attachProgress = itemView.findViewById(R.id.pb);
		progressLabel = itemView.findViewById(R.id.tvProgress);
		retryImage = itemView.findViewById(R.id.ivRetry);
		playButton = itemView.findViewById(R.id.ivPlayButton);
		smokeIndicator = itemView.findViewById(R.id.ivSmokeIndicator);
		confideSpace = itemView.findViewById(R.id.confideSpace);
	}

	public AttachmentViewHolder(View itemView, Activity activity) {
		super(itemView);
		this.activity = activity;
		previewImage = itemView.findViewById(R.id.ivPreview);
		attachProgress = itemView.findViewById(R.id.pb);
		progressLabel = itemView.findViewById(R.id.tvProgress);
		retryImage = itemView.findViewById(R.id.ivRetry);
		playButton = itemView.findViewById(R.id.ivPlayButton);
		smokeIndicator = itemView.findViewById(R.id.ivSmokeIndicator);
		confideSpace = itemView.findViewById(R.id.confideSpace);
	}

	@Override
	public void bind(ChatMessage message) {
		// Must run first, because the tinting step near the end reads the retry and progress
		// visibilities that the parent bind sets.
		super.bind(message);

		// Confide messages get only the parent binding, with no preview, click listeners, tint or
		// smoke fade applied here.
		if (message.isConfide) {
			return;
		}

		// Only GIFs whose content carries the animated_gif:{{ marker are loaded from the parsed
		// URL; other GIFs fall through to the image and video branch below.
		if (message.mimeType == MimeType.GIF && message.content.contains("animated_gif:{{")) {
			GlideTaskParams glideTaskParams = new GlideTaskParams<>(previewImage,
					MessageTextHelper.getGifUrl(message.content));
			int width = MessageTextHelper.getGifWidth(message.content);
			int height = MessageTextHelper.getGifHeight(message.content);
			// If either helper returns -1 the size is left unset, so both dimensions are applied
			// together or not at all.
			if (width != -1 && height != -1) {
				glideTaskParams.setWidth(width);
				glideTaskParams.setHeight(height);
			}
			glideTaskParams.setPlaceholder(Color.LTGRAY);
			GlideLoader.load(AppContextHolder.getInstance().context, glideTaskParams);
		} else if (message.mimeType == MimeType.Sticker) {
			StickerLoader.loadSticker(message.content, previewImage);
		} else if (message.mimeType == MimeType.Image || message.mimeType == MimeType.Video || message.mimeType == MimeType.GIF) {
			handleImagePreview(message, previewImage);
		} else if (message.mimeType == MimeType.Location) {
			LatLng latLng = MessageTextHelper.getLatLng(message.content);
			Uri mediaPath = null;
			if (latLng != null) {
				// The base URL comes from the STATIC_MAP_URL preference, with the Static Maps
				// endpoint as the default. For latitude 1.5 and longitude 2.5 the query is
				// ?zoom=14&size=240x180&markers=size:mid|color:red|1.5,2.5&sensor=false. If no
				// coordinates parse, mediaPath stays null and that null is handed to Glide.
				mediaPath = Uri.parse(PreferenceStore.getString("STATIC_MAP_URL", "https://maps.googleapis.com/maps/api/staticmap") + "?zoom=14&size=240x180" +
						"&markers=size:mid|color:red|" + latLng.latitude + "," + latLng.longitude + "&sensor=false");
			}

			Glide.with(AppContextHolder.getInstance().context)
					.load(mediaPath)
					.centerCrop()
					.crossFade()
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(previewImage);
		} else if (message.mimeType == MimeType.LocationRequest) {
			// The location-request icon is a bundled drawable, so disk caching is turned off.
			Glide.with(AppContextHolder.getInstance().context)
					.load(Integer.valueOf(R.drawable.ic_ask_location))
					.centerCrop()
					.crossFade()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(previewImage);
		} else if (message.mimeType == MimeType.CallRejectSticker) {
			StickerLoader.loadCallRejectSticker(message.content, previewImage);
		} else if (message.mimeType == MimeType.StaticSticker) {
			StickerLoader.loadStaticSticker(message.content, previewImage);
		} else if (message.mimeType == MimeType.Document) {
			// Font size 36 fits the longer permission-missing message; it becomes 48 when the tile
			// shows only the file extension.
			int size = 36;

			String fileName;

			if (PermissionHelper.storage.with(AppContextHolder.getInstance().context).isGranted()) {
				fileName = FileTypeHelper.getExtension(message.content);
				size = 48;
			} else
				fileName = AppContextHolder.context.getString(R.string.storagePermissionMissing);

			int bubbleWidth = AppContextHolder.getInstance().context.getResources().getDimensionPixelSize(R.dimen.imageWidthChatBubble);


			// A fixed 128-pixel height and the bubble width are written into the existing params,
			// which are then set back so the view lays out again.
			ViewGroup.LayoutParams params = previewImage.getLayoutParams();
			params.height = 128;
			params.width = bubbleWidth;

			previewImage.setLayoutParams(params);

			String text = fileName;
			// MATERIAL picks the color from the text, so equal texts, such as the same extension,
			// get the same tile color.
			ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
			previewImage.setImageDrawable(TextDrawable.builder().beginConfig()
					.width(bubbleWidth)
					.bold()
					.fontSize(size)
					.endConfig()
					.buildRect(text.toUpperCase(), colorGenerator.getColor(text)));
		}

		// Returning true consumes the long press, so the click handler below does not also fire.
		previewImage.setOnLongClickListener((view) -> {
			MessageSelection.toggle(message);
			return true;
		});

		previewImage.setOnClickListener((v) -> {
			// While any message is selected, taps add this message to the selection or remove it,
			// instead of opening it.
			if (MessageSelection.hasSelection)
			{
				MessageSelection.toggle(message);
			}
			else
			{
				// The view is disabled for 1000 ms, until enableClick runs, so quick repeat taps
				// do not launch the target twice.
				previewImage.setEnabled(false);
				previewImage.postDelayed(this::enableClick, 1000);

				// Images and videos open only while isDeliveredFile is false; delivered ones fall
				// through to the final downloading toast. The image, video, GIF, sticker and
				// document branches store the message in PendingMessageHelper before acting.
				if (message.mimeType == MimeType.Image && !MessageTypeChecker.isDeliveredFile(message)) {
					PendingMessageHelper.getInstance().setMessage(message);
					ChatWindowLauncher.showImagePreview(message.filePath);
				} else if (message.mimeType == MimeType.Video && !MessageTypeChecker.isDeliveredFile(message)) {
					PendingMessageHelper.getInstance().setMessage(message);
					ChatWindowLauncher.playVideo(message.filePath);
				} else if (message.mimeType == MimeType.GIF) {
					PendingMessageHelper.getInstance().setMessage(message);
					String url = MessageTextHelper.getGifUrl(message.content);
					Intent intent = new Intent(AppContextHolder.getInstance().context, GifAndStickerPreviewActivity.class);
					intent.putExtra("KEY_GIF_URL", url);
					// The new-task flag is needed because the launch goes through the application
					// context rather than an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContextHolder.getInstance().context.startActivity(intent);
				} else if (message.mimeType == MimeType.Sticker) {
					PendingMessageHelper.getInstance().setMessage(message);
					String url = MessageTextHelper.getStickerUrl(message.content);
					Intent intent = new Intent(AppContextHolder.getInstance().context, GifAndStickerPreviewActivity.class);
					intent.putExtra("KEY_STICKER_URL", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContextHolder.getInstance().context.startActivity(intent);
				} else if (message.mimeType == MimeType.Location) {
					LatLng latLng = MessageTextHelper.getLatLng(message.content);

					if (PermissionHelper.storage.with(AppContextHolder.getInstance().context).isGranted()) {
						try {
							String label = AppContextHolder.context.getString(R.string.selected_location);
							// Builds a geo URI. For 1.5, 2.5 it is geo:1.5,2.5?q= followed by the
							// encoded 1.5,2.5(label) and &z=16, and it is restricted to the Google
							// Maps package.
							String uriBegin = "geo:" + latLng.latitude + "," + latLng.longitude;
							String query = latLng.latitude + "," + latLng.longitude + "(" + label + ")";
							String encodedQuery = Uri.encode(query);
							String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
							Uri uri = Uri.parse(uriString);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setPackage("com.google.android.apps.maps");
							// If no handler in that package is installed, the user only sees an
							// error toast.
							if (intent.resolveActivity(AppContextHolder.getInstance().context.getPackageManager()) != null) {
								AppContextHolder.getInstance().context.startActivity(intent);
							} else {
								ToastUtil.show(AppContextHolder.context.getString(R.string.something_went_wrong));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						ToastUtil.show(AppContextHolder.context.getString(R.string.location_permission));
					}

				} else if (message.mimeType == MimeType.LocationRequest && message.messageType == 1) {
					// Acts only while the request in the content is still pending, and only if the
					// bridge listener is an AppCompatActivity. The event is then posted to that
					// activity's UI thread; otherwise the tap does nothing.
					if (MessageTextHelper.isLocationRequestPending(message.content)) {
						ChatWindowEvent event = ChatWindowEvent.LocationRequestWithCheckingPermission;
						if (ChatWindowBridge.listener != null && ChatWindowBridge.listener instanceof AppCompatActivity) {
							((AppCompatActivity) ChatWindowBridge.listener).runOnUiThread(new MessageEventRunnable(event, message));
						}
					}
				} else if (message.mimeType == MimeType.Document && !MessageTypeChecker.isDeliveredFile(message)) {
					PendingMessageHelper.getInstance().setMessage(message);
					// Sent documents stop here with a not-ready toast, before any permission or
					// file check.
					if (MessageTypeChecker.isSentFile(message)) {
						ToastUtil.show(AppContextHolder.context.getString(R.string.sorryNotReadyYet));
						return;
					}

					if (PermissionHelper.storage.with(AppContextHolder.getInstance().context).isGranted()) {
						File file = new File(message.filePath);
						if (file.exists()) {
							try {
								String extension = FileTypeHelper.getExtension(message.content);
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								// The MIME type is looked up from the extension in the message
								// content, not from the file on disk.
								String mimeType = mime.getMimeTypeFromExtension(extension);

								final String authorities = AppContextHolder.getInstance().context.getPackageName() + ".my.package.name.provider";

								Uri fileUri = GenericFileProvider.getUriForFile(AppContextHolder.getInstance().context, authorities, file);

								Log.d("Switcher", "openDocument: mimeType: " + mimeType + " fileUri: " + fileUri);

								// APK files take the install path. Every other type goes to a
								// chooser, with read permission granted on the content URI.
								if (!"application/vnd.android.package-archive".equals(mimeType)) {
									Intent viewIntent = new Intent(Intent.ACTION_VIEW);

									viewIntent.setDataAndType(fileUri, mimeType);
									viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									Intent openFileWith = Intent.createChooser(viewIntent, AppContextHolder.context.getString(R.string.open_file_with));
									// The chooser intent also carries the read grant and the
									// new-task flag, since it is the intent that actually gets
									// started.
									openFileWith.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									openFileWith.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									AppContextHolder.getInstance().context.startActivity(openFileWith);
								} else {
									// On Android O and later, with an activity present, a missing
									// unknown-sources permission opens that settings screen for
									// this package with request code 1234 and ends this tap
									// without installing. Otherwise the APK URI is handed to
									// ChatWindowLauncher.installApk.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {

										boolean canInstallUnknown = activity.getPackageManager().canRequestPackageInstalls();
										if (!canInstallUnknown) {

											activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", AppContextHolder.getInstance().context.getPackageName()))), 1234);
										} else {
											ChatWindowLauncher.installApk(fileUri);
										}

									} else
										ChatWindowLauncher.installApk(fileUri);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Any failure while resolving the type, building the URI or
								// starting the activity ends in this toast.
								ToastUtil.show(AppContextHolder.context.getString(R.string.can_not_determine_file_type));
							}
						} else {
							ToastUtil.show(AppContextHolder.context.getString(R.string.file_does_not_exist));
						}
					} else {
						ToastUtil.show(AppContextHolder.context.getString(R.string.file_read_write_permission));
					}
				} else if (message.mimeType != MimeType.Sticker
						&& message.mimeType != MimeType.StaticSticker
						&& !(message.mimeType == MimeType.LocationRequest && message.messageType == 0)) {

					// Reached by the remaining cases, for example a delivered image or video, or a
					// document that counts as delivered. Stickers, static stickers and a
					// LocationRequest with messageType 0 stay silent.
					ToastUtil.show(AppContextHolder.context.getString(R.string.please_wait_attachment_is_downloading));
				}
			}
		});

		// The tint marks an attachment that is not ready: while the parent shows retry or
		// progress, a video's play button is greyed and an image or document preview is darkened.
		if (retryImage.getVisibility() == View.VISIBLE || attachProgress.getVisibility() == View.VISIBLE) {
			if (message.mimeType == MimeType.Video) {
				playButton.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
			} else if (message.mimeType == MimeType.Image || message.mimeType == MimeType.Document) {
				previewImage.setColorFilter(0x99000000, android.graphics.PorterDuff.Mode.SRC_ATOP);
			}
		} else {
			if (message.mimeType == MimeType.Video) {
				// A transparent filter clears any tint a recycled view may still carry from an
				// earlier message.
				playButton.setColorFilter(0);
			} else if (message.mimeType == MimeType.Image || message.mimeType == MimeType.Document) {
				previewImage.setColorFilter(0);
			}
		}

		// The indicator may be absent from the layout. When SmokeEffects has this callerId queued,
		// the indicator fades to invisible over 500 ms; otherwise it is reset to fully opaque.
		if (smokeIndicator != null) {
			if (SmokeEffects.isQueued(message.callerId)) {
				smokeIndicator.animate().alpha(0).setDuration(500).start();
			} else {
				smokeIndicator.setAlpha(1f);
			}
		}

		// confideSpace is optional in the layout too; it is hidden for deleted messages and shown
		// for all others.
		if (message.isConfide && confideSpace != null) {
			if (message.mimeType == MimeType.Deleted) {
				confideSpace.setVisibility(View.GONE);
			} else {
				confideSpace.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Without storage permission the view shows a permission-missing text tile instead. With
	 * permission, confide previews are hidden, and other previews load from a placeholder, from
	 * the local file, or through ImageUtil, depending on delivery state.
	 */
	private static void handleImagePreview(ChatMessage message, ImageView imageView) {
		if (PermissionHelper.storage.with(AppContextHolder.getInstance().context).isGranted()) {
			if (message.isConfide) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				ChatLogger.getInstance().log("handleImagePreview te content " + message.content);
				// Delivered files are not read locally: videos show the white drawable, and images
				// go to ImageUtil with an empty path and the delivered flag.
				boolean delivered = MessageTypeChecker.isDeliveredFile(message);
				boolean pending = MessageTypeChecker.isPendingFile(message);
				if (delivered) {
					if (message.mimeType == MimeType.Video) {
						Glide.with(AppContextHolder.getInstance().context)
								.load(Integer.valueOf(R.drawable.white))
								.crossFade()
								.centerCrop()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.error(R.drawable.file_broken)
								.thumbnail(0.2F)
								.into(imageView);
					} else {
						ImageUtil.loadImage("", imageView, delivered);
					}
				} else {
					String filePath = message.filePath;
					File file = new File(filePath);
					// Undelivered files are read from filePath when present, and an existing image
					// passes the pending flag to ImageUtil. A missing file always passes false.
					if (file.exists()) {
						if (message.mimeType == MimeType.Video) {
							// thumbnail(0.2F) shows a fifth-size load first while the full video
							// frame loads.
							Glide.with(AppContextHolder.getInstance().context)
									.load(file)
									.crossFade()
									.centerCrop()
									.error(R.drawable.file_broken)
									.thumbnail(0.2F)
									.into(imageView);
						} else {
							ImageUtil.loadImage(filePath, imageView, pending);
						}
					} else {
						ImageUtil.loadImage(filePath, imageView, false);
					}
				}
			}
		} else {
			String text = AppContextHolder.context.getString(R.string.storagePermissionMissing);
			ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
			imageView.setImageDrawable(TextDrawable.builder().beginConfig()
					.fontSize(36)
					.endConfig()
					.buildRect(text.toUpperCase(), colorGenerator.getColor(text)));
		}
	}

	/**
	 * Runs 1000 ms after a tap, through postDelayed, to make the preview clickable again.
	 */
	private void enableClick() {
		previewImage.setEnabled(true);
	}
}
