/*
 * Sticky event with user flags; the download check reads only isVipUser.
 */
package com.elmevia.fragment;

public class UserStateEvent {

    public boolean isPurchased;

    public boolean isVipUser;
}
