package de.weltalor.umd.communication.response;

/**
 * Domain object for any server response to be processed by the client application. It can hold either the payload
 * object or error messages (localized).
 * 
 */
public class Response {
    /**
     * The builder itself is kept, not copied, so further setters on the same builder change every
     * Response already built from it.
     */
    private final Builder builder;

    private Response(final Builder pBuilder) {
        this.builder = pBuilder;
    }

    /**
     * Builder for initializing the Response class.
     */
    public static class Builder {
        private Object payload;
        private String errorMessage;

        /**
         * Set the payload object of the response.
         * 
         * @param newPayload
         *            The new parsed response object.
         * @return the builder.
         */
        public Builder setPayload(final Object newPayload) {
            this.payload = newPayload;
            return this;
        }

        /**
         * Set the error message to be shown to the user.
         * 
         * @param errorMessage
         *            The error message to be shown to the user.
         * @return the builder.
         */
        public Builder setErrorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * Build the response object.
         * 
         * @return The new response object.
         */
        public Response build() {
            // Both values must not be null at once. An empty error message counts as set.
            if (this.payload == null && this.errorMessage == null) {
                throw new IllegalArgumentException("At least one argument needs to be specified for the response wrapper!");
            }
            return new Response(this);
        }
    }

    /**
     * Fetch the payload of the response.
     * 
     * @return The payload object or null if none was set.
     */
    public final Object getPayload() {
        return this.builder.payload;
    }
}
