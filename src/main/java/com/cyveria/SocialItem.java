/*
 * One app shown as a share target, carried with CampaignDetail; the constructor sets every field
 * at once.
 */
package com.cyveria;

import java.io.Serializable;

/**
 * An app offered for sharing, with the icon and colour it is drawn with.
 */
public class SocialItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The launcher class and package that the item starts are kept in classname and packagename.
	 */
	public int iconId;
	public String appname, packagename, classname, socialActionId;
	public int displayOrder;
	public int color;
	public boolean isCustom;

	public SocialItem(int iconId, String appname, String packagename, String classname,
			String socialActionId, int displayOrder, int color, boolean isCustom) {
		this.iconId = iconId;
		this.appname = appname;
		this.packagename = packagename;
		this.classname = classname;
		this.socialActionId = socialActionId;
		this.displayOrder = displayOrder;
		this.color = color;
		this.isCustom = isCustom;
	}
}
