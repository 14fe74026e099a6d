/*
 * One share channel of a campaign, as parsed from campaign data and passed with CampaignDetail by
 * serialization; equality rests on the name only.
 */
package com.cyveria;

import java.io.Serializable;

/**
 * A share channel of a campaign. Two actions are equal when their names are equal.
 */
public class SocialAction implements Serializable {
	private static final long serialVersionUID = 1L;

	public String socialActionId, shareMessage, socialActionName, displayName, shareTitle,
			shareImageUrl, shareUrl;
	public int displayOrder, shareMsgType;
	public boolean isCustom;

	public SocialAction() {
	}

	public SocialAction(String socialActionName) {
		this.socialActionName = socialActionName;
	}

	@Override
	public boolean equals(Object o) {
		// An action with a null name equals nothing, not even itself.
		return o instanceof SocialAction && socialActionName != null
				&& socialActionName.equals(((SocialAction) o).socialActionName);
	}

	@Override
	public int hashCode() {
		// Hashes the same name equals compares, so equal actions share a hash.
		return socialActionName == null ? 0 : socialActionName.hashCode();
	}
}
