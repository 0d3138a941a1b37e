/*
 * Handler that forwards messages, together with a weakly held view, to a ViewMessageHandler and
 * skips them while the view is not shown. The Builder doubles as the live configuration. The
 * handler keeps the builder it was built from, so setView, setListener and setProcessHidden on the
 * handler change how later messages are handled. obtain either reconfigures an existing handler or
 * builds a new one on the main looper.
 */
package de.weltalor.umd.activity.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import de.weltalor.umd.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Update handler for UI operation. This handler observes a defined view
 * and dispatches the messages to a defined view listener object.
 */
public class UiUpdateHandler extends Handler {
    /**
     * This is the builder the handler was created from, so changes made through either one affect
     * later messages.
     */
    private final Builder config;

    /**
     * A message passes when hidden processing is on or the view is currently shown; otherwise a
     * true "forceProcessing" flag in its data forces it through. A view that has already been
     * collected counts as not shown.
     */
    private final boolean shouldProcess(View view, Message message) {
        boolean result = config.processHidden || (view != null && view.isShown());
        if (!result && message != null && message.getData() != null) {
            result = message.getData().getBoolean("forceProcessing", false);
        }
        return result;
    }

    public static final UiUpdateHandler obtain(
            final ViewMessageHandler listener, final View view,
            final UiUpdateHandler target) {
        final UiUpdateHandler result;

        // With a target, the view and listener are replaced only when a view is given; a null view
        // leaves the target's previous view and listener in place.
        if (target != null) {
            if (view != null) {
                target.setView(view);
                target.setListener(listener);
            }
            result = target;
        } else {
            final Builder builder = new Builder();

            // New handlers always use the main looper, so handleViewMessage runs on the UI thread.
            builder.setLooper(Looper.getMainLooper());
            builder.setView(view);
            builder.setListener(listener);

            result = builder.build();
        }

        return result;
    }

    public UiUpdateHandler setProcessHidden(final boolean processHidden) {
        config.setProcessHidden(processHidden);
        return this;
    }

    public void setView(final View view) {
        config.setView(view);
    }

    public void setListener(final ViewMessageHandler listener) {
        config.setListener(listener);
    }

    @Override
    public void handleMessage(final Message msg) {
        // Messages are dropped if no view was ever set. Exceptions from the listener are logged
        // and swallowed, so one failing update does not stop later messages.
        if (config.viewRef != null) {
            final View view = (View) config.viewRef.get();

            if (shouldProcess(view, msg)) {
                try {
                    config.listener.handleViewMessage(view, msg);
                } catch (final Exception e) {
                    Logger.error("UiUpdate", e.getMessage());
                }
            }
        }
    }

    private UiUpdateHandler(final Builder config) {
        super(config != null ? config.looper : null);
        this.config = config;
    }

    public static class Builder {
        private Looper looper;
        private WeakReference viewRef;
        private ViewMessageHandler listener;
        private boolean processHidden = false;

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setView(View view) {
            // A weak reference does not keep a discarded view alive; get() then returns null.
            viewRef = new WeakReference(view);
            return this;
        }

        public Builder setListener(ViewMessageHandler listener) {
            this.listener = listener;
            return this;
        }

        public Builder setProcessHidden(boolean processHidden) {
            this.processHidden = processHidden;
            return this;
        }

        public UiUpdateHandler build() {
            return new UiUpdateHandler(this);
        }

    }
}
