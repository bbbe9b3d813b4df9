package com.lanvino.common.uireusable.datatypes;

/**
 * A list item that may show the community (team) icon.
 */
public interface ICommunityIcon {
	boolean hasCommunityIcon();
}
