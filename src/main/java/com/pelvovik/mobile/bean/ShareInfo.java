/*
 * Carries the title, brief and image URL that a page sets for sharing.
 */
package com.pelvovik.mobile.bean;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    public String shareTitle, shareBrief, shareImgUrl;
}
