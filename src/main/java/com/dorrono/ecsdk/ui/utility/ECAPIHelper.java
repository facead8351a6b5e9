/*
 * Sends locally stored messages and media to the server, fetches new events into the local
 * database, and loads organization lists, linking the database loader service, ECSDK calls and the
 * default EventBus. Sending is a two-step handshake: a public entry point asks ECDBLoaderService
 * for unsent items, and the matching @Subscribe handler receives them and starts the upload.
 * Shared state is the application context, which each entry point records for later callbacks,
 * plus two in-flight flags that decide when the sender services may end. Fetched events that
 * arrive before the database service exists are buffered until ECDBLoaderServiceEvent reports it
 * loaded.
 */
package com.dorrono.ecsdk.ui.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.ECUIApplication;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;
import com.dorrono.ecsdk.ui.activity.ECReportActivity;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.ui.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.events.ECDBCreatedUnsentMediaLoadEvent;
import com.dorrono.ecsdk.ui.events.ECDBCreatedUnsentMessagesLoadEvent;
import com.dorrono.ecsdk.ui.events.ECDBLoaderServiceEvent;
import com.dorrono.ecsdk.ui.model.ECUIClientData;
import com.dorrono.ecsdk.ui.notification.ECNotificationHelper;
import com.dorrono.ecsdk.utils.ECLog;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.tapadoo.alerter.Alerter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Helper for API event sending and listing
 */
public class ECAPIHelper {

    /**
     * Shared instance, created lazily by getInstance with no synchronization around the null
     * check.
     */
    public static ECAPIHelper instance = null;
    /**
     * True while a batch of messages is in flight; set just before ECSDK.sendEvents and cleared in
     * both of its callbacks.
     */
    private boolean mIsSendingEvents = false;
    /**
     * True while one media item uploads; the media load handler starts no second upload chain
     * while it is set.
     */
    private boolean mIsSendingMedia = false;
    /**
     * Recorded by each entry point; callbacks and event handlers use it because they receive no
     * context, so an entry point must run before their events arrive.
     */
    public Context applicationContext;
    private boolean mShowNotification = false;
    /**
     * Fetched events waiting for the database service to load; saved and reset to null by the
     * ECDBLoaderServiceEvent handler.
     */
    private List<ECEventBaseData> unsavedMessages;

    public ECAPIHelper() {
        // Registration lets the @Subscribe methods below receive database events; every instance
        // built here registers, not only the shared one.
        EventBus.getDefault().register(this);
    }

    public static ECAPIHelper getInstance() {
        if (instance == null) {
            instance = new ECAPIHelper();
        }
        return instance;
    }

    //region Method for sending

    public void apiEventSend(Context ctx) {
        applicationContext=ctx.getApplicationContext();

        // The reply comes back asynchronously as ECDBCreatedUnsentMessagesLoadEvent and is handled
        // by onEvent below.
        if (ECDBLoaderService.isInstanceCreated()) {
            ECDBLoaderService.getInstance().getUnSentCreatedMessages();
        } else {
            // With no service no load event would arrive, so the failure is posted at once with
            // code 400.
            ECError error = new ECError("No db service", 400);
            EventBus.getDefault().post(new ECAPIEventSendEvent(error));
        }
    }

    /**
     * A non-empty list shows the sending notification and starts a send; an empty list ends the
     * message sender service, unless a batch is in flight, whose completion callback ends it
     * instead.
     */
    @Subscribe
    public void onEvent(ECDBCreatedUnsentMessagesLoadEvent event) {
        if((event!=null && event.messages!=null) && !event.messages.isEmpty()) {
            ECNotificationHelper.getInstance().createMessageSendingNotification(applicationContext);
        }


        if(!event.messages.isEmpty()) {
            apiEventSend(applicationContext, event.messages);
        }else if (applicationContext instanceof ECUIApplication) {
            if(!mIsSendingEvents){
                ((ECUIApplication) applicationContext).endMessageSenderService();
            }
        }
    }

    /**
     * Returns false and posts an ECAPIEventSendEvent with the error when the context is null or no
     * token is stored; otherwise returns true as soon as the request is started, and the outcome
     * arrives later through the listener.
     */
    private boolean apiEventSend(Context ctx, List<ECEventBaseData> events) {
        boolean success = true;
        ECError error = null;
        if (ctx == null) {
            error = new ECError("No context");
            success = false;
        }
        if (success) {
            applicationContext=ctx.getApplicationContext();
            // A missing "token" key yields null, the failure case; the same key is read again
            // below to build the client data.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            String authToken = preferences.getString("token", null);
            if (authToken == null) {
                error = new ECError("Token");
                success = false;
            } else {

                // Set before the request so that an empty load event arriving meanwhile does not
                // end the sender service.
                mIsSendingEvents = true;

                ECClientData clientData = new ECClientData(preferences.getString("token", ""));
                // mark as in progress
                for (ECEventBaseData sendMessage:events){
                    sendMessage.sendingStatus= 3;
                }

                // Saved with the flag false before the network call, so the stored copies carry
                // the new status while the request runs.
                ECDBLoaderService.getInstance().saveMessages(events, false);

                ECSDK.sendEvents(applicationContext, new ECAPIListener<List<ECEventBaseData>>() {
                    @Override
                    public void onAPIProgress(long current, long total) {
                    }

                    @Override
                    public void onAPICompleted(List<ECEventBaseData> result) {
                        // Stores the list returned by the server, with the flag true, rather than
                        // the list that was sent.
                        ECDBLoaderService.getInstance().saveMessages(result, true);
                        EventBus.getDefault().post(new ECAPIEventSendEvent(null));
                        ECNotificationHelper.getInstance().endMessageSendingNotification(applicationContext,true);
                        showSendingMessage(true);
                        // Cleared before the check below, so the flag part of that check holds at
                        // this point.
                        mIsSendingEvents = false;

                        if (applicationContext instanceof ECUIApplication && !mIsSendingEvents) {
                            ((ECUIApplication) applicationContext).endMessageSenderService();
                        }


                    }

                    @Override
                    public void onAPIError(ECError err) {

                        // On failure the message sender service is started rather than ended.
                        if(applicationContext instanceof ECUIApplication){
                            ((ECUIApplication)applicationContext).startMessageSenderService();
                        }

                        ECLog.log(Log.ERROR, err.errorMessage);

                        // reset status so the messages are sent again
                        for (ECEventBaseData sendMessage:events){
                            sendMessage.sendingStatus= 0;
                        }

                        // Saved with the flag false as before; then the error is posted, and the
                        // notification and banner report failure.
                        ECDBLoaderService.getInstance().saveMessages(events,false);
                        EventBus.getDefault().post(new ECAPIEventSendEvent(err));
                        ECNotificationHelper.getInstance().endMessageSendingNotification(applicationContext,false);
                        showSendingMessage(false);
                        mIsSendingEvents = false;
                    }
                }, clientData, events);
            }
        }
        if(!success){
            EventBus.getDefault().post(new ECAPIEventSendEvent(error));
        }
        return success;
    }

    /**
     * Shows a tappable banner on the current activity and does nothing when there is none. Text
     * and phone number start from string resources and are replaced by the active organization's
     * fields where set. Example: success, with an organization that has eventSuccessNumber but no
     * eventSuccessMessage, gives the success text followed by that number; if eventSuccessMessage
     * is also set it replaces the whole text and no number is appended, though a tap still uses
     * the number.
     */
    private void showSendingMessage(boolean success) {

        if(ECUIApplication.currentActivity!=null) {
            Activity activity = ECUIApplication.currentActivity;
            // The banner goes to the main activity instead of the report activity when a main
            // activity is recorded.
            if(activity instanceof ECReportActivity && ECUIApplication.mainActivity!=null)
                activity=ECUIApplication.mainActivity;
            String message = success ? applicationContext.getString(R.string.sent_report_alert_successfully) :  applicationContext.getString(R.string.error_report_alert_message_send_failed)  ;
            String callNumber = applicationContext.getString(R.string.CALL_NUMBER);
            // Without organization overrides, success appends EMERGENCY_CALL_NUMBER and failure
            // appends CALL_NUMBER.
            if(success)
                callNumber=applicationContext.getString(R.string.EMERGENCY_CALL_NUMBER);
            ECOrganizationData activeOrg = ECOrganizationHelper.getActiveOrg(applicationContext);
            if(activeOrg!=null){
                if(success){
                    if(activeOrg.eventSuccessNumber!=null)
                        callNumber=activeOrg.eventSuccessNumber;
                    message+=callNumber;
                    if(activeOrg.eventSuccessMessage!=null){
                        message=activeOrg.eventSuccessMessage;
                    }
                }
                else{
                    if(activeOrg.eventErrorNumber!=null)
                        callNumber=activeOrg.eventErrorNumber;
                    message+=callNumber;
                    if(activeOrg.eventErrorMessage!=null){
                        message=activeOrg.eventErrorMessage;
                    }
                }
            }
            else
                message+=callNumber;

            // only the success number is formatted
            String finalCallNumber = success ? ECPhoneHelper.formatNumber(callNumber) : callNumber;
            // Alerter durations are in milliseconds: 7000 for success, 10000 for failure.
            Alerter.create(activity)
                    .setText(message)
                    .setBackgroundColorRes(success ? R.color.prompt_success_bg : R.color.prompt_failure_bg)
                    .setIcon(R.drawable.ic_jump_phone)
                    .setDuration(success ? 7000 : 10000)
                    .enableSwipeToDismiss()
                    .setOnClickListener(view -> {
                        // The current activity is read again at tap time, so the call prompt opens
                        // on whichever activity is current then.
                        if(ECUIApplication.currentActivity!=null)
                            ECPhoneHelper.showCallPrompt(ECUIApplication.currentActivity, finalCallNumber, 2);
                        // Only a success banner hides on tap; a failure banner stays until swiped
                        // away or timed out.
                        if(success)
                            Alerter.hide();
                    })
                    .show();

        }
    }
    //endregion

    //region Media send
    public void apiEventMediaSend(Context context) {
        applicationContext=context.getApplicationContext();

        if (ECDBLoaderService.isInstanceCreated()) {
            // The reply comes back as ECDBCreatedUnsentMediaLoadEvent, handled below.
            ECDBLoaderService.getInstance().getUnSentMedia();
        } else {
            ECError error = new ECError("No db service", 400);
            EventBus.getDefault().post(new ECAPIEventSendEvent(error));
        }
    }

    @Subscribe
    public void onEvent(ECDBCreatedUnsentMediaLoadEvent event) {

        // While an upload is in flight a newly loaded list is ignored and the running chain
        // continues with its own list; only when nothing loaded and nothing is in flight is the
        // media sender service ended.
        if(((event!=null && event.media!=null) && !event.media.isEmpty()) || mIsSendingMedia){
            if(!mIsSendingMedia) {
                ECLog.log("Upload " + event.media.size() + " media items");
                uploadMedia(applicationContext, event.media);
            }
        }
        else{

            ECLog.log("No media to upload");
            if (applicationContext instanceof ECUIApplication ) {
                ((ECUIApplication) applicationContext).endMediaSenderService();
            }
        }
    }

    /**
     * Uploads the head of the list and, on success, calls itself with the rest, so items go one at
     * a time in list order and the caller's list shrinks by one per call. Example: [a, b, c]
     * uploads a, then recurses with [b, c], then [c], then ends the service once empty. Nothing
     * happens without a stored token, and an error stops the chain, leaving later items in the
     * list.
     */
    public void uploadMedia(Context context, List<ECMediaData> media) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String authToken = preferences.getString("token", null);

        if (authToken != null) {
            ECClientData clientData = new ECClientData(preferences.getString("token", ""));
            // An empty list with no upload in flight just ends the media sender service.
            if(media.isEmpty() && !mIsSendingMedia){
                if(applicationContext instanceof ECUIApplication){
                    ((ECUIApplication)applicationContext).endMediaSenderService();
                }
                return;
            }
            final ECMediaData firstMedia=media.get(0);
            media.remove(firstMedia);
            mIsSendingMedia=true;
            // Status is changed and saved before the upload starts.
            firstMedia.sendingStatus= 3;
            ECDBLoaderService.getInstance().saveMedia(firstMedia);
            ECSDK.uploadMedia(applicationContext, new ECAPIListener<ECMediaData>() {
                @Override
                public void onAPIProgress(long current, long total) {

                }

                @Override
                public void onAPICompleted(ECMediaData result) {
                    if(ECDBLoaderService.isInstanceCreated())
                        ECDBLoaderService.getInstance().saveMedia(result);
                    // Cleared before the recursive call, which sets it again for the next item.
                    mIsSendingMedia=false;
                    if(media.isEmpty()){

                        if(applicationContext instanceof ECUIApplication ){
                            ((ECUIApplication)applicationContext).endMediaSenderService();
                        }
                        return;
                    }
                    uploadMedia(applicationContext,media);
                }



                @Override
                public void onAPIError(ECError err) {
                    // The chain stops here; this path neither recurses nor ends the media sender
                    // service.
                    mIsSendingMedia=false;
                    firstMedia.sendingStatus= 0;
                    // Counts failures per item; the count is saved with the reset status.
                    firstMedia.retryCount++;
                    if(ECDBLoaderService.isInstanceCreated())
                        ECDBLoaderService.getInstance().saveMedia(firstMedia);
                    ECLog.log(Log.ERROR, "Image upload error: "+err.errorMessage);
                }
            }, clientData, firstMedia);
        }
    }
    //endregion

    //region Method for receiving

    public void apiEventList(Context context) {
        // Results still go to EventBus subscribers, with no caller listener.
        apiEventList(context, null);
    }


    /**
     * Does nothing when the context is null or no token is stored: no event is posted and the
     * listener is never called. Otherwise fetches events after the stored "afterDate", saves or
     * buffers them, notifies, posts an ECAPIEventListEvent and forwards the result to the
     * listener.
     */
    public void apiEventList(Context ctx, ECAPIListener listener) {
        if (ctx != null) {
            applicationContext=ctx.getApplicationContext();
            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Fallback when no "afterDate" is stored: the current time in milliseconds negated, a
            // date as far before the epoch as now is after it; for example a current time of
            // 1.7e12 gives -1.7e12.
            Date afterdate = new Date(0 - new Date().getTime());
            afterdate.setTime(setting.getLong("afterDate", afterdate.getTime()));

            String authToken = setting.getString("token", null);
            if (authToken != null) {
                ECClientData clientData = new ECClientData(setting.getString("token", ""));
                ECSDK.listEvents(applicationContext, new ECAPIListener<List<ECEventBaseData>>() {
                    @Override
                    public void onAPIProgress(long current, long total) {
                        if (listener != null) {
                            listener.onAPIProgress(current, total);
                        }
                    }

                    @Override
                    public void onAPICompleted(List<ECEventBaseData> result) {
                        if (result != null && !result.isEmpty()) {

                            // When the service is available the events are saved now; otherwise
                            // they are buffered and the service is started, and the
                            // ECDBLoaderServiceEvent handler saves them once it reports loaded.
                            if (ECDBLoaderService.getInstance() != null) {
                                saveMessagesToDB(ctx, result);
                            } else {
                                unsavedMessages=result;
                                Intent dbService = new Intent(ctx, ECDBLoaderService.class);
                                ctx.startService(dbService);
                            }


                            //Show notification when not on the message list activity
                            boolean show = true;
                            // With no current activity show stays true, so a notification is
                            // created; only ECMessageListActivity suppresses it.
                            if (ECUIApplication.currentActivity != null) {
                                if (!(ECUIApplication.currentActivity instanceof ECMessageListActivity)) {
                                    show = true;
                                } else {
                                    show = false;
                                }
                            }
                            if (show) {
                                if (!result.isEmpty() && ECNotificationHelper.getInstance() != null) {
                                    ECNotificationHelper.getInstance().createNotificationForEvent(applicationContext, result);
                                } else {
                                    if (ECNotificationHelper.getInstance() == null) {
                                        ECLog.log("Notification helper is null");
                                    }
                                }
                            } else {

                                // On the message list screen only a sound plays, and only when the
                                // helper reports these events as not yet shown.
                                if(result.size()>0 && !ECNotificationHelper.getInstance().hasShownTheseEvents(applicationContext, result)) {
                                    playNotificationSound(applicationContext);
                                }
                            }
                        }
                        // Posted for every successful fetch, including null or empty results.
                        EventBus.getDefault().post(new ECAPIEventListEvent(result, null, null));
                        if (listener != null) {
                            listener.onAPICompleted(result);
                        }
                    }

                    @Override
                    public void onAPIError(ECError err) {
                        ECLog.log(Log.ERROR, err.errorMessage);
                        // Errors are posted with the result and the middle argument both null.
                        EventBus.getDefault().post(new ECAPIEventListEvent(null, null, err));
                        if (listener != null) {
                            listener.onAPIError(err);
                        }
                    }
                }, clientData, afterdate);
            }
        }
    }

    /**
     * Records the save time as "afterDate", so the next fetch asks only for events after it; for
     * buffered events this is when the service finished loading, not when they were fetched.
     */
    private void saveMessagesToDB(Context context, List<ECEventBaseData> eventData) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);

        ECDBLoaderService.getInstance().saveMessages(eventData, false);
        SharedPreferences.Editor editor = setting.edit();
        Date afterdate = new Date();
        editor.putLong("afterDate", afterdate.getTime());
        // commit writes synchronously, so the new date is stored before this method returns.
        editor.commit();
    }

    @Subscribe
    public void onEvent(ECDBLoaderServiceEvent event) {
        // Saves the buffer once and clears it, so a later load event does not save the same events
        // again.
        if((event!=null && event.loaded) && unsavedMessages!=null && !unsavedMessages.isEmpty()){
            saveMessagesToDB(applicationContext,unsavedMessages);
            unsavedMessages=null;
        }
    }


    private void playNotificationSound(Context context) {
        String defaultSoundName="notification";
        String soundName=defaultSoundName;
        final String SOUND_PREF="SOUND_PREF";
        final String SOUND_PREF_STRING="SOUND_PREF_STRING";

        // Reads from applicationContext, not the context parameter.
        SharedPreferences sp = applicationContext.getSharedPreferences(SOUND_PREF, Context.MODE_PRIVATE);
        soundName=sp.getString(SOUND_PREF_STRING, defaultSoundName);
        Uri file = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + applicationContext.getPackageName() + "/raw/" + soundName);
        if(file==null){
            file = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + applicationContext.getPackageName() + "/raw/"+defaultSoundName);
        }
        if(file!=null){
            Ringtone r = RingtoneManager.getRingtone(applicationContext, file);
            if(r!=null){
                r.play();
            }
        }
    }
    //endregion

    //region Organization
    public void apiOrganizationList(Context ctx, Boolean rejected, ECAPIListener listener) {
        ECUIClientData clientData = new ECUIClientData(ctx);

        // The result map holds available organizations under "orgs" and joined ones under
        // "joined".
        ECSDK.listOrganizations(ctx, new ECAPIListener<Map<String, List<ECOrganizationData>>>()  {
            @Override
            public void onAPIProgress(long current, long total) {
                if (listener != null) {
                    listener.onAPIProgress(current, total);
                }
            }

            @Override
            public void onAPICompleted(Map<String, List<ECOrganizationData>> result) {
                List<ECOrganizationData> orgList = result.get("orgs");
                List<ECOrganizationData> appOrgList = result.get("joined");
                // A missing "joined" list clears the stored app organizations, while a missing
                // "orgs" list leaves the stored available list unchanged.
                if (appOrgList != null) {
                    ECOrganizationHelper.setAppOrgs(ctx, appOrgList);
                } else {
                    ECOrganizationHelper.setAppOrgs(ctx, null);
                }

                if (orgList != null) {
                    ECOrganizationHelper.setAvailableAppOrgs(ctx, orgList);
                }

                if (listener != null) {
                    listener.onAPICompleted(result);
                }
            }

            @Override
            public void onAPIError(ECError err) {
                // Logged under a fixed tag before the error is forwarded to the listener.
                ECLog.log(Log.ERROR, "EXAMPLE_SDKUI", err.errorMessage);
                if (listener != null) {
                    listener.onAPIError(err);
                }
            }
        }, clientData, rejected);
    }

    //endregion


}
