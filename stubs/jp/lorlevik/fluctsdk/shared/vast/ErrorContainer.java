// Stand-in for the fluct ad SDK's VAST error (package jp.lorlevik.fluctsdk.shared.vast in the app;
// no registry serves it): a code and a message.
package jp.lorlevik.fluctsdk.shared.vast;

public class ErrorContainer {
    public enum Code {
        VAST_ERROR_GENERAL_LINEAR_ERROR
    }

    public final Code code;
    public final String message;

    public ErrorContainer(Code code, String message) {
        this.code = code;
        this.message = message;
    }
}
