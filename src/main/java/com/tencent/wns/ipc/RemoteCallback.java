package com.tencent.wns.ipc;

import android.os.Bundle;

/**
 * Local callbacks of the client API. Each abstract callback turns the service's result Bundle
 * into its RemoteData result and hands it to one method the app implements. A timeout (or a
 * disconnect, logout or invalid call, which arrive the same way) builds the same result with the
 * error code filled in and calls the same method, so the app has a single entry point per call.
 * They run on the client's callback thread; timeouts run on its timeout thread.
 */
public final class RemoteCallback {

    private RemoteCallback() {
    }

    /**
     * Each result Bundle goes to onRemoteCallback; a failure that brings no result goes to
     * onTimeout with an error code instead.
     */
    public interface LocalCallback {
        /**
         * @return true when the call is finished, false to keep it open for more results
         */
        boolean onRemoteCallback(RemoteData args, Bundle result);

        /**
         * @param args may be null when the call was rejected before it was sent
         */
        void onTimeout(RemoteData args, int errCode);
    }

    /**
     * args must be an AuthArgs or null, or the cast throws ClassCastException; the same holds for
     * each callback below and its own args type.
     */
    public static abstract class AuthCallback implements LocalCallback {
        public abstract void onAuthFinished(RemoteData.AuthArgs args, RemoteData.AuthResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onAuthFinished((RemoteData.AuthArgs) args, new RemoteData.AuthResult(result));
            // Returning true ends the call on the first result.
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            // Only the code is set; every other field keeps the no-argument constructor's default.
            RemoteData.AuthResult result = new RemoteData.AuthResult();
            result.setResultCode(errCode);
            onAuthFinished((RemoteData.AuthArgs) args, result);
        }
    }

    /**
     * Takes the same AuthArgs as AuthCallback; only the result type differs.
     */
    public static abstract class OAuthLocalCallback implements LocalCallback {
        public abstract void onOAuthFinished(RemoteData.AuthArgs args, RemoteData.OAuthResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onOAuthFinished((RemoteData.AuthArgs) args, new RemoteData.OAuthResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.OAuthResult result = new RemoteData.OAuthResult();
            result.setResultCode(errCode);
            onOAuthFinished((RemoteData.AuthArgs) args, result);
        }
    }

    public static abstract class RegCallback implements LocalCallback {
        public abstract void onRegisterFinished(RemoteData.RegArgs args, RemoteData.RegResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onRegisterFinished((RemoteData.RegArgs) args, new RemoteData.RegResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.RegResult result = new RemoteData.RegResult();
            // A register result reports failure through both retCode and the hasError flag, so a
            // timeout sets both.
            result.setRetCode(errCode);
            result.setHasError(1);
            onRegisterFinished((RemoteData.RegArgs) args, result);
        }
    }

    public static abstract class StatePassCallback implements LocalCallback {
        public abstract void onStatePassFinished(RemoteData.StatePassArgs args,
                                                 RemoteData.StatePassResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onStatePassFinished((RemoteData.StatePassArgs) args, new RemoteData.StatePassResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.StatePassResult result = new RemoteData.StatePassResult();
            result.setResultCode(errCode);
            onStatePassFinished((RemoteData.StatePassArgs) args, result);
        }
    }

    public static abstract class LoginCallback implements LocalCallback {
        public abstract void onLoginFinished(RemoteData.LoginArgs args, RemoteData.LoginResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onLoginFinished((RemoteData.LoginArgs) args, new RemoteData.LoginResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            // LoginResult takes the error code in its constructor rather than through a setter.
            onLoginFinished((RemoteData.LoginArgs) args, new RemoteData.LoginResult(errCode));
        }
    }

    public static abstract class LogoutCallback implements LocalCallback {
        public abstract void onLogoutFinished(RemoteData.LogoutArgs args, RemoteData.LogoutResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onLogoutFinished((RemoteData.LogoutArgs) args, new RemoteData.LogoutResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.LogoutResult result = new RemoteData.LogoutResult();
            result.setResultCode(errCode);
            onLogoutFinished((RemoteData.LogoutArgs) args, result);
        }
    }

    public static abstract class TransferCallback implements LocalCallback {
        public abstract void onTransferFinished(RemoteData.TransferArgs args,
                                                RemoteData.TransferResult result);

        /**
         * A streamed reply arrives as several results; the call stays open while hasNext is set.
         */
        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            // The app gets each partial reply before hasNext is checked.
            RemoteData.TransferResult r = new RemoteData.TransferResult(result);
            onTransferFinished((RemoteData.TransferArgs) args, r);
            // false keeps the call open for the next piece; the first piece without hasNext ends
            // it.
            return !r.isHasNext();
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.TransferResult result = new RemoteData.TransferResult();
            // Transfer results carry the error in wnsCode, not in a result code.
            result.setWnsCode(errCode);
            onTransferFinished((RemoteData.TransferArgs) args, result);
        }
    }

    public static abstract class RegGidCallback implements LocalCallback {
        public abstract void onRegGidFinished(RemoteData.RegGidArgs args, RemoteData.RegGidResult result);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            onRegGidFinished((RemoteData.RegGidArgs) args, new RemoteData.RegGidResult(result));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            RemoteData.RegGidResult result = new RemoteData.RegGidResult();
            // As with registration, the code goes together with hasError = 1.
            result.setWnsCode(errCode);
            result.setHasError(1);
            onRegGidFinished((RemoteData.RegGidArgs) args, result);
        }
    }

    /**
     * Used for both reportLog and uploadFile. The result is only a code: 0 for success, anything
     * else for failure.
     */
    public static abstract class ReportLogCallback implements LocalCallback {
        /**
         * Bundle key under which the service puts the code.
         */
        public static final String RESULT_CODE = "resultCode";

        public abstract void onReportLogFinished(RemoteData.ReportLogArgs args, int resultCode);

        @Override
        public boolean onRemoteCallback(RemoteData args, Bundle result) {
            // A null Bundle and a missing key both give -1, so both count as failure.
            onReportLogFinished((RemoteData.ReportLogArgs) args, result == null ? -1 : result.getInt(RESULT_CODE, -1));
            return true;
        }

        @Override
        public void onTimeout(RemoteData args, int errCode) {
            // The error code is handed on unchanged in place of the service's code.
            onReportLogFinished((RemoteData.ReportLogArgs) args, errCode);
        }
    }
}
