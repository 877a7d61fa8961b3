package com.draderix.ctrlcenter.message.aidl;

parcelable Message;
