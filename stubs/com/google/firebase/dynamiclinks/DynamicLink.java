// Replacement for Firebase Dynamic Links (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    public static final class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private String packageName;

            /**
             * Firebase fills in the calling app's package name here, but this stub leaves it null,
             * so buildShortDynamicLink adds no apn parameter.
             */
            public Builder() {
            }

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class Builder {
        private Uri link;
        private String domain;
        private AndroidParameters androidParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri.Builder b = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter("link", String.valueOf(link));
            if (androidParameters != null && androidParameters.packageName != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
            }
            return Tasks.forResult(new ShortDynamicLink(b.build()));
        }
    }
}
