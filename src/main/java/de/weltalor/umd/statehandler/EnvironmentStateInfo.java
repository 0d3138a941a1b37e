/*
 * Carries a Context and an EnvironmentStateEvent, created through the nested Builder.
 */
package de.weltalor.umd.statehandler;

import android.content.Context;

public class EnvironmentStateInfo implements EnvironmentStateData {

    /**
     * The built object keeps the builder itself, so setter calls on that builder after build()
     * change what the getters return.
     */
    private final Builder builder;

    public static class Builder {

        private Context context;

        private EnvironmentStateEvent event;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setEvent(EnvironmentStateEvent environmentStateEvent) {
            this.event = environmentStateEvent;
            return this;
        }

        public EnvironmentStateInfo build() {
            return new EnvironmentStateInfo(this);
        }

        /**
         * The type is ignored; only the builder is returned for chaining.
         */
        public Builder setType(EnvironmentStateType environmentStateType) {
            return this;
        }
    }

    /**
     * Unset fields read as null.
     */
    @Override
    public Context getContext() {
        return builder.context;
    }

    @Override
    public EnvironmentStateEvent getEvent() {
        return builder.event;
    }

    private EnvironmentStateInfo(Builder builder) {
        this.builder = builder;
    }
}
