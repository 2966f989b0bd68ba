/*
 * Queues messages and decides whether each may be shown, using per-context and per-message
 * frequency configurations that SharedPreffUtils loads and saves. The manager stays disabled until
 * an initial configuration event supplies a non-empty context map, which is merged into the stored
 * contexts and then enables it. Messages reach showMessage in two ways: addMessage followed by
 * checkMessages, which shows one queued message after a delay, or loadMessages, which shows the
 * first message the API returns. showMessage stamps last-executed times, persists both maps and,
 * when display is allowed, posts a MessageEvent on the default EventBus.
 */
package com.prinorix.manager.messages;

import android.os.Handler;

import com.prinorix.app.App;
import com.prinorix.entity.message.Message;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.event.MessageEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.settings.DebugSettings;
import com.prinorix.utils.SharedPreffUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Message Manager for setting up and displaying messages to the user.  It includes the management of the
 * frequency at which the message may be displayed.
 */
public final class MessageManager {
    /**
     * Created eagerly when the class is first used, so the constructor's SharedPreffUtils loads
     * run at that moment.
     */
    private static final MessageManager INSTANCE = new MessageManager();

    /**
     * First-in, first-out queue filled by addMessage; each checkMessages call drains at most one
     * message from it.
     */
    private Queue<Message> messageQueue = new LinkedList<>();
    /**
     * Set when the class initialises; markSessionStart overwrites it.
     */
    private long sessionStartTimestamp = System.currentTimeMillis();

    /**
     * False until processMessagingConfiguration receives a non-empty map. While it is false,
     * shouldShowMessageForContext returns false for every context.
     */
    private boolean enabled = false;

    /**
     * Frequency configuration keyed by context name, merged from the initial configuration event
     * and persisted after each merge.
     */
    private final Map<String, Message.MessageConfiguration> contextConfigurations;
    /**
     * Frequency configuration keyed by message id, created the first time a given id reaches
     * showMessage.
     */
    private final Map<String, Message.MessageConfiguration> messageConfigurations;


    private MessageManager() {
        this.contextConfigurations = SharedPreffUtils.loadContextMessageConfiguration();
        this.messageConfigurations = SharedPreffUtils.loadMessageConfiguration();
    }


    public static MessageManager getInstance() {
        return INSTANCE;
    }


    public void addMessage(final Message message) {
        Timber.d("AddMessage: %s", message);

        messageQueue.offer(message);
    }


    public void checkMessages() {
        Timber.d("CheckMessages %s", messageQueue.size());

        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one. The queue is polled only when the 500 ms delay expires, so a message added
        // during the wait can still be picked up.
        new Handler().postDelayed(() -> {
            // Takes only one message per call; an empty queue yields null and nothing is shown.
            final Message message = messageQueue.poll();

            if (message != null) {
                showMessage(message);
            }
        }, 500);

    }


    @Subscribe
    public void onInitialConfigLoaded(final InitialConfigurationLoadedEvent event) {
        // A missing configuration leaves the enabled flag and the stored contexts as they were.
        if (event.getConfiguration() == null) {
            return;
        }

        processMessagingConfiguration(event.getConfiguration().getMessagesOn());
    }


    private Optional<Message.MessageConfiguration> getContextConfiguration(final String context) {
        return Optional.ofNullable(contextConfigurations.get(context));
    }


    private Message.MessageConfiguration getMessageConfiguration(final String id) {
        return messageConfigurations.get(id);
    }


    private void storeMessageConfiguration(final String messageId, final Message.MessageConfiguration messageConfiguration) {
        messageConfigurations.put(messageId, messageConfiguration);
    }


    private void processMessagingConfiguration(final Map<String, String> messagingConfiguration) {
        // An empty map turns messaging off but keeps the stored contexts and writes nothing.
        if (messagingConfiguration.isEmpty()) {
            setEnabled(false);
            return;
        }

        for (Map.Entry<String, String> contextMessage : messagingConfiguration.entrySet()) {
            final String context = contextMessage.getKey();
            final String frequency = contextMessage.getValue();

            final Message.MessageConfiguration contextMessageConfiguration = new Message.MessageConfiguration(frequency);

            // A context is replaced only when it is new or its frequency changed, ignoring case. A
            // stored "daily" entry receiving "DAILY" keeps its last-executed time, while "weekly"
            // swaps in a fresh configuration.
            if (!contextConfigurations.containsKey(context) ||
                    !contextConfigurations.get(context).getFrequency().equalsIgnoreCase(frequency)) {
                contextConfigurations.put(context, contextMessageConfiguration);
            }
        }

        // Remove any contexts that are no longer part of the configuration
        StreamSupport.stream(new ArrayList<>(contextConfigurations.keySet())).forEach(key -> {
            // The loop iterates over a copy of the key set rather than the live one, which lets
            // entries be removed from the map while it runs.
            if (!messagingConfiguration.containsKey(key)) {
                contextConfigurations.remove(key);
            }
        });

        SharedPreffUtils.storeContextMessageConfiguration(contextConfigurations);

        // Enabled only after a non-empty map has been merged and stored.
        setEnabled(true);
    }


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }


    public void loadMessages(final String context) {

        // The response is passed to onMessagesLoaded through the method reference.
        App.graph().apiClient()
                .getMessages(context, this::onMessagesLoaded);
    }


    private void onMessagesLoaded(final ContentResponseContainer<Message> responseContainer) {
        try {
            // A DataRequestException raised while reading the response is logged, and nothing is
            // shown.
            final List<Message> messages = responseContainer.getData().getObjects();

            // Only the first returned message is considered; the rest are dropped.
            if (!messages.isEmpty()) {
                showMessage(messages.get(0));
            }

        } catch (final DataRequestException e) {
            Timber.e(e);
        }
    }


    public boolean shouldShowMessageForContext(final String context) {
        if (!isEnabled()) {
            return false;
        }

        // Returns false when the context has no stored configuration. A last-executed value of -1
        // returns true without checking the frequency; otherwise Message.Frequency.shouldFire
        // decides.
        return getContextConfiguration(context).map(contextMessageConfiguration -> {
            Message.Frequency.fromName(contextMessageConfiguration.getFrequency());

            return contextMessageConfiguration.getLastExecuted() == -1 || shouldFire(contextMessageConfiguration);
        }).orElse(false);
    }


    private boolean shouldFire(Message.MessageConfiguration configuration) {
        return Message.Frequency.shouldFire(configuration);
    }


    /**
     * Writes both maps. showMessage calls it after each change.
     */
    private void storeConfiguration() {
        SharedPreffUtils.storeContextMessageConfiguration(contextConfigurations);
        SharedPreffUtils.storeMessageConfiguration(messageConfigurations);
    }


    public void markSessionStart() {
        this.sessionStartTimestamp = System.currentTimeMillis();
    }


    public long getSessionStartTimestamp() {
        return sessionStartTimestamp;
    }


    /**
     * FOR DEBUG purposes only
     */
    public boolean loadTestMessages() {
        // Returns whatever DebugSettings.loadTestMessageResponse returns. The callback reads the
        // response data and only logs a DataRequestException.
        return DebugSettings.get().loadTestMessageResponse(containerResponse -> {
            try {
                containerResponse.getData();
            } catch (DataRequestException e) {
                Timber.e(e);
            }

        });
    }



    /*
        Private functions
     */
    private void showMessage(final Message message) {
        // The context's last-executed time is stamped and saved before the display decision, so it
        // advances even when the message is then suppressed.
        getContextConfiguration(message.getContext()).ifPresent(contextConfiguration -> {
            contextConfiguration.setLastExecuted(new Date().getTime());
            storeConfiguration();
        });

        boolean displayMessage;

        // A null result means this message id has not been seen before.
        Message.MessageConfiguration messageConfiguration = getMessageConfiguration(message.getId());

        if (messageConfiguration != null) {
            // Only re-display this message if the message frequency allows it
            displayMessage = shouldFire(messageConfiguration);

        } else {
            // On first sighting, a configuration is built from the message's own frequency and
            // display is allowed.
            final Message.MessageConfiguration newConfiguration = new Message.MessageConfiguration(message.getFrequency());

            storeMessageConfiguration(message.getId(), newConfiguration);

            storeConfiguration();

            displayMessage = true;
        }

        // Premium users do not see messages whose cues include a pre-roll, whatever the frequency
        // decision was.
        if (message.getCues() != null && message.getCues().hasPreRoll() && UserInfoLiveData.isPremiumUser()) {
            displayMessage = false;
        }

        if (displayMessage) {

            // Only an already known message gets a new last-executed time here; a newly created
            // configuration keeps whatever its constructor set.
            if (messageConfiguration != null) {
                messageConfiguration.setLastExecuted(new Date().getTime());
            }

            storeConfiguration();

            // Display itself is left to whoever subscribes to MessageEvent on the default
            // EventBus.
            EventBus.getDefault().post(new MessageEvent(message));
        }
    }
}
