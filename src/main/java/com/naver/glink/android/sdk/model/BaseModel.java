package com.naver.glink.android.sdk.model;

import java.io.Serializable;

/** Base of the SDK's data and events; serializable, so that screens take them as arguments. */
public class BaseModel implements Serializable {
}
