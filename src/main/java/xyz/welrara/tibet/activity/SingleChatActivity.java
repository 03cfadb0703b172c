/*
 * Runs a one-to-one chat with one peer, whose numeric id comes from the launching intent, and
 * sends text, voice, image and file messages through an IM SDK conversation. onCreate wires the
 * input controls, registers a message listener and requests both users' profiles. profilesCallback
 * then loads the history, and historyCallback, sendCallback and messageListener each append to
 * messageBeanList and refresh the adapter. The adapter draws the user's own messages with one
 * layout, which includes a read status, and other messages with another, choosing content by the
 * first element of each message. The single MediaRecorder and MediaPlayer are created in onCreate,
 * shared by recording, duration measurement and playback, and released in onDestroy, while picker
 * and camera results return through onActivityResult under request codes 0, 1 and 2.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.bean.MessageBean;
import xyz.welrara.tibet.util.FileUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;
import xyz.welrara.tibet.view.CustomTextView;

public class SingleChatActivity extends BaseActivity {
    Toolbar toolbar;
    ListView listView;
    ImageView typeToggleView;
    ImageView extraToggleView;
    ImageView albumView;
    ImageView cameraView;
    ImageView fileView;
    EditText editText;
    Button voiceButton;
    Button sendButton;
    LinearLayout extraPanel;

    /**
     * Inflates a new overlay on every call and stores it in popupWindow, replacing the previous
     * reference. extraPanel serves only as the anchor whose window the full-screen overlay is
     * shown in, centred with no offset.
     */
    private void showPopupWindow() {
        View popupView = LayoutInflater.from(SingleChatActivity.this).inflate(R.layout.window_chat_single, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(extraPanel, Gravity.CENTER, 0, 0);
    }

    /**
     * Precondition: showPopupWindow has run at least once, otherwise popupWindow is still null. In
     * the voice touch handler ACTION_DOWN always shows it before ACTION_UP dismisses it, and
     * dismissing an already dismissed window does nothing.
     */
    private void dismissPopupWindow() {
        popupWindow.dismiss();
    }

    /**
     * reset returns the one shared recorder to its initial state so it can be reused for each
     * clip. MediaRecorder requires this order of source, format, encoder and output file, then
     * prepare before start, and throws IllegalStateException otherwise. An IOException from
     * prepare reaches the ACTION_DOWN handler, which closes the overlay and shows the message.
     */
    private void startRecord(String path) throws IOException {
        mediaRecorder.reset();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    // Stops recording and reads the length of the recorded clip through the player
    private void stopRecord(String path) throws Exception {
        // The recorder is stopped before the player opens the file, so the 3GP file is complete
        // when it is read. If recording never started, stop throws and nothing after it runs, so
        // duration keeps its previous value.
        mediaRecorder.stop();
        // reset lets the shared player, which may still hold a clip from an earlier playback, take
        // this new source. getDuration gives milliseconds, which the ACTION_UP handler passes to
        // setDuration.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
        duration = mediaPlayer.getDuration();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_single);
        toolbar = findViewById(R.id.t);
        listView = findViewById(R.id.lv);
        typeToggleView = findViewById(R.id.iv1);
        extraToggleView = findViewById(R.id.iv2);
        albumView = findViewById(R.id.iv3);
        cameraView = findViewById(R.id.iv4);
        fileView = findViewById(R.id.iv5);
        editText = findViewById(R.id.et);
        voiceButton = findViewById(R.id.b1);
        sendButton = findViewById(R.id.b2);
        extraPanel = findViewById(R.id.ll);

        // The toolbar becomes the action bar, and the up arrow is enabled only when one was
        // actually installed.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // adapter is a field initializer, so it already exists here, and the list stays empty
        // until historyCallback or sendCallback fills messageBeanList.
        listView.setAdapter(adapter);

        typeToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps between typed and voice input. The icon always shows the mode a tap would
                // switch to: the text icon while in voice mode, the audio icon while in text mode.
                if (inputMode == TYPE_TEXT) {
                    inputMode = TYPE_AUDIO;
                    typeToggleView.setImageResource(R.drawable.icon_tibet_text);
                    editText.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                } else {
                    inputMode = TYPE_TEXT;
                    typeToggleView.setImageResource(R.drawable.icon_tibet_audio);
                    editText.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.GONE);
                }
            }
        });
        extraToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the panel and every ancestor is visible, so a tap
                // shows the panel whenever it is not on screen and hides it otherwise.
                if (extraPanel.isShown()) {
                    extraPanel.setVisibility(View.GONE);
                } else {
                    extraPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker allows one image, and forResult(0) routes the result to request code
                // 0 in onActivityResult, which reads only the first returned uri.
                Matisse
                        .from(SingleChatActivity.this)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(1)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(1)
                        .imageEngine(new PicassoEngine())
                        .theme(R.style.Matisse_Dracula)
                        .forResult(0);
            }
        });
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // file is a field rather than a local because the camera app writes to it later
                // and request 1 in onActivityResult reads it back. It is also saved in
                // onSaveInstanceState. The name is the current millisecond time plus .jpeg, in the
                // app's pictures directory.
                file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(), System.currentTimeMillis() + ".jpeg");

                // Below Android N a file uri is handed to the camera app directly. From N on,
                // passing a file uri to another app throws FileUriExposedException, so a content
                // uri from FileProvider is used instead. Both branches otherwise build the same
                // intent with request code 1.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(intent, 1);
                } else {
                    Uri uri = FileProvider.getUriForFile(context, "xyz.welrara.tibet.fileprovider", file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(intent, 1);
                }
            }
        });
        fileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens any openable document of any MIME type, and the result returns under
                // request code 2.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 2);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty. The send button therefore appears only for
                // non-blank input, and while it shows, the extra-panel toggle is hidden in its
                // place.
                if (s.toString().trim().length() > 0) {
                    SingleChatActivity.this.extraToggleView.setVisibility(View.GONE);
                    SingleChatActivity.this.sendButton.setVisibility(View.VISIBLE);
                } else {
                    SingleChatActivity.this.extraToggleView.setVisibility(View.VISIBLE);
                    SingleChatActivity.this.sendButton.setVisibility(View.GONE);
                }
            }
        });

        // Press to start recording, release to stop and send the voice message
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press gets a new millisecond-named .3gp file in the app's music directory.
                // The path field carries it to the ACTION_UP branch, which stops and sends that
                // same file. The overlay is shown before recording starts so that the catch can
                // close it again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    path = getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".3gp";
                    try {
                        showPopupWindow();
                        startRecord(path);
                        voiceButton.setText("松开发送");
                    } catch (IOException e) {
                        e.printStackTrace();
                        dismissPopupWindow();
                        ToastUtil.show(context, e.getMessage());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        dismissPopupWindow();
                        stopRecord(path);
                        TIMMessage timMessage = new TIMMessage();
                        TIMSoundElem timSoundElem = new TIMSoundElem();
                        timSoundElem.setPath(path);
                        timSoundElem.setDuration(duration);
                        timMessage.addElement(timSoundElem);
                        timConversation.sendMessage(timMessage, sendCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    voiceButton.setText("按住说话");
                }
                // Consuming every event, ACTION_DOWN included, keeps the gesture's later events
                // coming to this listener, so ACTION_UP arrives here.
                return true;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The afterTextChanged watcher shows this button only for non-blank text, so
                // content is never empty when sent. The row is added by sendCallback once the send
                // succeeds, not here. Clearing the field triggers the watcher, which hides the
                // button again.
                String content = editText.getText().toString().trim();
                TIMMessage timMessage = new TIMMessage();
                TIMTextElem timTextElem = new TIMTextElem();
                timTextElem.setText(content);
                timMessage.addElement(timTextElem);
                timConversation.sendMessage(timMessage, sendCallback);
                editText.setText("");
            }
        });

        // The listener is registered on the application-wide manager and removed in onDestroy,
        // which keeps it from reaching this activity after it is gone.
        MyApplication.getInstance().getTimManager().addMessageListener(messageListener);

        mediaRecorder = new MediaRecorder();
        mediaPlayer = new MediaPlayer();

        // Falls back to 0 when the intent carries no id, and the value is used both as the
        // conversation peer and as a profile identifier.
        id = getIntent().getIntExtra("id", 0);
        if (savedInstanceState != null) {
            // The camera may still be writing to the file chosen before the screen was recreated
            file = (File) savedInstanceState.getSerializable("file");
        }
        // The conversation is a C2C one keyed by the peer id as a string, and every send in this
        // class goes through it.
        timConversation = MyApplication.getInstance().getTimManager().getConversation(TIMConversationType.C2C, String.valueOf(id));

        // Both identifiers are requested together. profilesCallback checks the identifier of the
        // first returned profile rather than relying on this order.
        List<String> users = new ArrayList<>();
        users.add(UserUtil.getId(context) + "");
        users.add(id + "");
        TIMFriendshipManager.getInstance().getUsersProfile(users, profilesCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the native recorder and player, and neither may be used afterwards.
        // Removing the listener stops new messages from reaching the adapter of a destroyed
        // activity.
        mediaRecorder.release();
        mediaPlayer.release();
        MyApplication.getInstance().getTimManager().removeMessageListener(messageListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera target so that, if the activity is recreated while the camera is open,
        // request 1 can still find the photo. File is Serializable, so putSerializable accepts it.
        outState.putSerializable("file", file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the single-image picker. The first uri is resolved to a file path, decoded
        // at reduced size, and copied through FileUtil. When the copy returns null, nothing is
        // sent.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                List<Uri> uriList = Matisse.obtainResult(data);
                // maxSelectable(1) in the picker makes index 0 the only selection.
                Bitmap bitmap = scaleBitmap(PhotoMetadataUtils.getPath(getContentResolver(), uriList.get(0)));
                File file = FileUtil.copyImageFile(context, bitmap);
                if (file != null) {
                    TIMMessage timMessage = new TIMMessage();
                    TIMImageElem timImageElem = new TIMImageElem();
                    timImageElem.setPath(file.getPath());
                    timMessage.addElement(timImageElem);
                    timConversation.sendMessage(timMessage, sendCallback);
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request 1 reads the camera output from the file field, which is set in the camera
            // click handler or restored from saved state. It sends a downsampled copy rather than
            // the full-size photo.
            Bitmap bitmap = scaleBitmap(file.getAbsolutePath());
            File copiedFile = FileUtil.copyImageFile(context, bitmap);
            if (copiedFile != null) {
                TIMMessage timMessage = new TIMMessage();
                TIMImageElem timImageElem = new TIMImageElem();
                timImageElem.setPath(copiedFile.getAbsolutePath());
                timMessage.addElement(timImageElem);
                timConversation.sendMessage(timMessage, sendCallback);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request 2 sends the document as-is. Its name is the last path segment, so
            // "/storage/docs/report.pdf" gives "report.pdf". path comes straight from
            // FileUtil.getFilePath, and split needs it to be non-null.
            if (null != data) {
                Uri uri = data.getData();
                String path = FileUtil.getFilePath(context, uri);
                String[] strings = path.split(("/"));
                String fileName = strings[strings.length - 1];
                TIMMessage timMessage = new TIMMessage();
                TIMFileElem timFileElem = new TIMFileElem();
                timFileElem.setPath(path);
                timFileElem.setFileName(fileName);
                timMessage.addElement(timFileElem);
                timConversation.sendMessage(timMessage, sendCallback);
            }

        }
    }

    // Decodes the image downsampled so that its longer side is about 1280 pixels
    private Bitmap scaleBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        // For example, 3000x2000 gives scale 3000 / 1280 = 2 and decodes to 1500x1000, while 1280
        // or less keeps scale 1. A square image takes the first branch.
        // The first decode only reads the bounds and allocates no pixels.
        int scale = 1;
        if (width >= height) {
            if (width > 1280) {
                scale = width / 1280;
            }
        } else if (height > width) {
            if (height > 1280) {
                scale = height / 1280;
            }
        }
        // The second pass uses fresh options, so inJustDecodeBounds is off and pixels are decoded.
        // The decoder rounds inSampleSize down to a power of two. For example, 4000x3000 gives
        // scale 3, which decodes as 2 to 2000x1500, so the longer side can remain above 1280.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Constants for the input toggle. inputMode starts as text and is changed only by
     * typeToggleView.
     */
    final int TYPE_TEXT = 0;
    final int TYPE_AUDIO = 1;
    int inputMode = TYPE_TEXT;

    /**
     * A single recorder and a single player serve every clip, so starting one playback resets
     * whatever the player held before.
     */
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    /**
     * path is the file of the clip being recorded, set on ACTION_DOWN and read on ACTION_UP.
     * duration is that clip's length in milliseconds, set by stopRecord.
     */
    String path;
    long duration;
    /**
     * id is the peer's numeric id from the intent. file is the camera output target, kept across
     * recreation.
     */
    int id;
    File file;
    TIMConversation timConversation;
    /**
     * Both profiles stay null until profilesCallback succeeds, and messageListener ignores
     * incoming messages while peerProfile is null.
     */
    TIMUserProfile selfProfile;
    TIMUserProfile peerProfile;
    PopupWindow popupWindow;

    /**
     * messageBeanList holds the rows in display order, oldest first. History, sent messages and
     * received messages are all appended to its end.
     */
    List<MessageBean> messageBeanList = new ArrayList<>();
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messageBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView recycle own-message rows and peer rows separately.
            // getItemViewType returns 0 for messages sent by this user and 1 otherwise, within the
            // 0 to 1 range this count allows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (messageBeanList.get(position).getTimMessage().isSelf()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only passes a convertView of the same view type, so the tag read back from
            // a recycled view is the holder class that the same branch created for it.
            View v;
            if (getItemViewType(position) == 0) {
                RightViewHolder holder;
                if (convertView == null) {
                    v = LayoutInflater.from(context).inflate(R.layout.item_chat_single_right, parent, false);
                    holder = new RightViewHolder();
                    holder.avatarView = v.findViewById(R.id.sdv1);
                    holder.contentImageView = v.findViewById(R.id.sdv2);
                    holder.textContent = v.findViewById(R.id.tv1);
                    holder.fileNameView = v.findViewById(R.id.tv2);
                    holder.fileSizeView = v.findViewById(R.id.tv3);
                    holder.soundButton = v.findViewById(R.id.b);
                    holder.fileLayout = v.findViewById(R.id.ll);
                    holder.readStatusView = v.findViewById(R.id.ctv);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (RightViewHolder) v.getTag();
                }

                // Own rows take the avatar and the profile id from UserUtil instead of from the
                // message's profile, so they draw even when selfProfile is null.
                holder.avatarView.setImageURI(UserUtil.getAvatar(context));
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonActivity.class);
                        intent.putExtra("id", UserUtil.getId(context));
                        startActivity(intent);
                    }
                });

                TIMMessage timMessage = messageBeanList.get(position).getTimMessage();
                // Only the first element is drawn. Messages built in this class each carry exactly
                // one element. Each branch sets all four content views, so a recycled row never
                // shows leftover content of another type.
                TIMElem timElem = timMessage.getElement(0);
                if (timElem.getType() == TIMElemType.Text) {
                    TIMTextElem timTextElem = (TIMTextElem) timElem;
                    holder.textContent.setVisibility(View.VISIBLE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.GONE);

                    holder.textContent.setText(timTextElem.getText());
                } else if (timElem.getType() == TIMElemType.Image) {
                    TIMImageElem timImageElem = (TIMImageElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.VISIBLE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.GONE);

                    // The first entry of the image list is loaded by URL, and a tap opens
                    // PhotoActivity with the same URL.
                    holder.contentImageView.setImageURI(timImageElem.getImageList().get(0).getUrl());
                    holder.contentImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PhotoActivity.class);
                            intent.putExtra("url", timImageElem.getImageList().get(0).getUrl());
                            startActivity(intent);
                        }
                    });
                } else if (timElem.getType() == TIMElemType.Sound) {
                    TIMSoundElem timSoundElem = (TIMSoundElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.VISIBLE);
                    holder.fileLayout.setVisibility(View.GONE);

                    // Button width grows with the clip length, capped at 30 seconds
                    int duration = (int) Math.ceil(timSoundElem.getDuration() / 1000.0);
                    // For example, at density 3 an 8-second clip gives 15*10 + 15*8 = 270 px, and
                    // any clip of 30 seconds or more gives 15*40 = 600 px, the same width the
                    // formula reaches at exactly 30. The label is whole seconds rounded up, so
                    // 1500 ms shows 2.
                    if (duration < 30) {
                        // The cast is to LinearLayout params because the button's parent in the
                        // own-message layout is a LinearLayout. The peer branch casts to
                        // RelativeLayout for its own layout.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.soundButton.getLayoutParams();
                        layoutParams.width = (int) ((MyApplication.getInstance().getDisplayMetrics().density * 5) * 10 + (MyApplication.getInstance().getDisplayMetrics().density * 5) * duration);
                        holder.soundButton.setLayoutParams(layoutParams);
                        holder.soundButton.setText(duration + "\"");
                    } else {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.soundButton.getLayoutParams();
                        layoutParams.width = (int) ((MyApplication.getInstance().getDisplayMetrics().density * 5) * 40);
                        holder.soundButton.setLayoutParams(layoutParams);
                        holder.soundButton.setText(duration + "\"");
                    }
                    holder.soundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mediaPlayer.reset();
                                // Own clips play straight from the element's path, without the
                                // uuid cache and download used for received clips.
                                mediaPlayer.setDataSource(timSoundElem.getPath());
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else if (timElem.getType() == TIMElemType.File) {
                    TIMFileElem timFileElem = (TIMFileElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.VISIBLE);

                    holder.fileNameView.setText(timFileElem.getFileName());
                    // Integer division truncates, so 1,572,864 bytes shows 1MB and 900 bytes shows
                    // 0KB. Files of 1 MiB and up are shown in MB.
                    if (timFileElem.getFileSize() >= 1024 * 1024) {
                        holder.fileSizeView.setText("大小：" + (timFileElem.getFileSize() / 1024 / 1024) + "MB");
                    } else {
                        holder.fileSizeView.setText("大小：" + (timFileElem.getFileSize() / 1024) + "KB");
                    }

                    holder.fileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                Uri uri = Uri.fromFile(new File(timFileElem.getPath()));

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "*/*");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Uri uri = FileProvider.getUriForFile(context, "xyz.welrara.tibet.fileprovider", new File(timFileElem.getPath()));

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.setDataAndType(uri, "*/*");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivity(intent);
                            }
                        }
                    });
                }

                // The read state is recomputed on every getView, so the label changes only when
                // the list is redrawn.
                TIMMessageExt timMessageExt = new TIMMessageExt(timMessage);
                if (timMessageExt.isRead()) {
                    holder.readStatusView.setText("已读");
                } else {
                    holder.readStatusView.setText("未读");
                }
            } else {
                // Peer rows use a layout without a read status. The avatar comes from the profile
                // stored with the message, which was peerProfile when the row was added.
                LeftViewHolder holder;
                if (convertView == null) {
                    v = LayoutInflater.from(context).inflate(R.layout.item_chat_single_left, parent, false);
                    holder = new LeftViewHolder();
                    holder.avatarView = v.findViewById(R.id.sdv1);
                    holder.contentImageView = v.findViewById(R.id.sdv2);
                    holder.textContent = v.findViewById(R.id.tv1);
                    holder.fileNameView = v.findViewById(R.id.tv2);
                    holder.fileSizeView = v.findViewById(R.id.tv3);
                    holder.soundButton = v.findViewById(R.id.b);
                    holder.fileLayout = v.findViewById(R.id.ll);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (LeftViewHolder) v.getTag();
                }

                holder.avatarView.setImageURI(messageBeanList.get(position).getTimUserProfile().getFaceUrl());
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PersonActivity.class);
                        // The profile identifier is parsed back to an int for PersonActivity, and
                        // Integer.valueOf throws NumberFormatException for a non-numeric
                        // identifier. position is read at click time from the list.
                        intent.putExtra("id", Integer.valueOf(messageBeanList.get(position).getTimUserProfile().getIdentifier()));
                        startActivity(intent);
                    }
                });

                TIMMessage timMessage = messageBeanList.get(position).getTimMessage();
                TIMElem timElem = timMessage.getElement(0);
                if (timElem.getType() == TIMElemType.Text) {
                    TIMTextElem timTextElem = (TIMTextElem) timElem;
                    holder.textContent.setVisibility(View.VISIBLE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.GONE);

                    holder.textContent.setText(timTextElem.getText());
                } else if (timElem.getType() == TIMElemType.Image) {
                    TIMImageElem timImageElem = (TIMImageElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.VISIBLE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.GONE);

                    holder.contentImageView.setImageURI(timImageElem.getImageList().get(0).getUrl());
                    holder.contentImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PhotoActivity.class);
                            intent.putExtra("url", timImageElem.getImageList().get(0).getUrl());
                            startActivity(intent);
                        }
                    });
                } else if (timElem.getType() == TIMElemType.Sound) {
                    TIMSoundElem timSoundElem = (TIMSoundElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.VISIBLE);
                    holder.fileLayout.setVisibility(View.GONE);

                    int duration = (int) Math.ceil(timSoundElem.getDuration() / 1000.0);
                    if (duration < 30) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.soundButton.getLayoutParams();
                        layoutParams.width = (int) ((MyApplication.getInstance().getDisplayMetrics().density * 5) * 10 + (MyApplication.getInstance().getDisplayMetrics().density * 5) * duration);
                        holder.soundButton.setLayoutParams(layoutParams);
                        holder.soundButton.setText(duration + "\"");
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.soundButton.getLayoutParams();
                        layoutParams.width = (int) ((MyApplication.getInstance().getDisplayMetrics().density * 5) * 40);
                        holder.soundButton.setLayoutParams(layoutParams);
                        holder.soundButton.setText(duration + "\"");
                    }
                    holder.soundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Received clips are cached locally under their uuid and downloaded on first play
                            File file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath(), timSoundElem.getUuid() + ".3gp");
                            if (file.exists()) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(file.getAbsolutePath());
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A missing clip is downloaded into the cache file and played once
                                // the download succeeds. On error, the SDK's description is shown
                                // and nothing plays.
                                timSoundElem.getSoundToFile(file.getAbsolutePath(), new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        ToastUtil.show(context, desc);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        try {
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(file.getAbsolutePath());
                                            mediaPlayer.prepare();
                                            mediaPlayer.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (timElem.getType() == TIMElemType.File) {
                    TIMFileElem timFileElem = (TIMFileElem) timElem;
                    holder.textContent.setVisibility(View.GONE);
                    holder.contentImageView.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.VISIBLE);

                    holder.fileNameView.setText(timFileElem.getFileName());
                    if (timFileElem.getFileSize() >= 1024 * 1024) {
                        holder.fileSizeView.setText("大小：" + (timFileElem.getFileSize() / 1024 / 1024) + "MB");
                    } else {
                        holder.fileSizeView.setText("大小：" + (timFileElem.getFileSize() / 1024) + "KB");
                    }

                    holder.fileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Received files are cached locally under their uuid with the original extension
                            String fileName = timFileElem.getFileName();
                            int dotIndex = fileName.lastIndexOf(".");
                            // For example, "report.pdf" becomes the uuid plus ".pdf". A name
                            // without a dot gets no extension, and "a.tar.gz" keeps only ".gz".
                            String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), timFileElem.getUuid() + extension);
                            // A cached file opens at once, with the same file uri or FileProvider
                            // split as own files.
                            if (file.exists()) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    Uri uri = Uri.fromFile(file);

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, "*/*");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Uri uri = FileProvider.getUriForFile(context, "xyz.welrara.tibet.fileprovider", file);

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, "*/*");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            } else {
                                // Otherwise the file is downloaded into the cache path and opened
                                // the same way on success. On error, the SDK's description is
                                // shown.
                                timFileElem.getToFile(file.getAbsolutePath(), new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        ToastUtil.show(context, desc);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                            Uri uri = Uri.fromFile(file);

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(uri, "*/*");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } else {
                                            Uri uri = FileProvider.getUriForFile(context, "xyz.welrara.tibet.fileprovider", file);

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(uri, "*/*");
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            return v;
        }

        class RightViewHolder {
            SimpleDraweeView avatarView;
            SimpleDraweeView contentImageView;
            TextView textContent;
            TextView fileNameView;
            TextView fileSizeView;
            Button soundButton;
            LinearLayout fileLayout;
            CustomTextView readStatusView;
        }

        class LeftViewHolder {
            SimpleDraweeView avatarView;
            SimpleDraweeView contentImageView;
            TextView textContent;
            TextView fileNameView;
            TextView fileSizeView;
            Button soundButton;
            LinearLayout fileLayout;
        }
    };

    TIMValueCallBack<List<TIMUserProfile>> profilesCallback = new TIMValueCallBack<List<TIMUserProfile>>() {
        @Override
        public void onError(int code, String desc) {
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(List<TIMUserProfile> timUserProfiles) {
            // Whichever returned profile carries the user's own id becomes selfProfile, and the
            // other becomes peerProfile. Reading index 1 requires the reply to hold two profiles.
            if (timUserProfiles.get(0).getIdentifier().equals("" + UserUtil.getId(context))) {
                selfProfile = timUserProfiles.get(0);
                peerProfile = timUserProfiles.get(1);
            } else {
                selfProfile = timUserProfiles.get(1);
                peerProfile = timUserProfiles.get(0);
            }
            TIMConversationExt timConversationExt = new TIMConversationExt(timConversation);
            // History is requested only after the profiles arrive, so every history row gets a
            // profile. It fetches up to 100 messages, with null as the starting message.
            timConversationExt.getMessage(100, null, historyCallback);
        }
    };

    TIMValueCallBack<List<TIMMessage>> historyCallback = new TIMValueCallBack<List<TIMMessage>>() {
        @Override
        public void onError(int code, String desc) {
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(List<TIMMessage> timMessages) {
            // The returned list is reversed before appending, so with history returned newest
            // first, rows run oldest to newest and the latest sits at the bottom where
            // setSelection scrolls.
            Collections.reverse(timMessages);
            for (TIMMessage timMessage : timMessages) {
                if (timMessage.isSelf()) {
                    messageBeanList.add(new MessageBean(selfProfile, timMessage));
                } else {
                    messageBeanList.add(new MessageBean(peerProfile, timMessage));
                }
            }
            adapter.notifyDataSetChanged();
            // Scrolls to the last row so the newest message is visible after loading.
            listView.setSelection(adapter.getCount() - 1);
        }
    };

    TIMValueCallBack<TIMMessage> sendCallback = new TIMValueCallBack<TIMMessage>() {
        @Override
        public void onError(int code, String desc) {
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess(TIMMessage timMessage) {
            // A sent message appears only after the send succeeds. On failure a toast shows the
            // error and no row is added.
            messageBeanList.add(new MessageBean(selfProfile, timMessage));
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
        }
    };

    TIMMessageListener messageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> list) {
            // Only this one-to-one conversation's messages, attributed to the peer profile. Before
            // the profiles are known none is added: the history, loaded after them, holds it.
            // Returning false leaves the messages to any other registered listener.
            for (TIMMessage timMessage : list) {
                TIMConversation conversation = timMessage.getConversation();
                if (peerProfile != null && conversation.getType() == TIMConversationType.C2C && conversation.getPeer().equals(String.valueOf(id))) {
                    messageBeanList.add(new MessageBean(peerProfile, timMessage));
                }
            }
            // The refresh and scroll run once per batch, after the loop, even when no message in
            // it belonged to this conversation.
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
            return false;
        }
    };
}
