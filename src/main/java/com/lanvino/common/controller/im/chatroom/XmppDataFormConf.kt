/*
 * Lists the multi-user chat room configuration options, each paired with the field variable name
 * used in the room configuration data form, that field's XmppDatFormFieldTypes type and a default
 * value. Callers pick an entry and read muc_name to address the form field and type to know how to
 * encode the value. Only MAX_HISTORY_FETCH passes a default, built from
 * MAX_HISTORY_FETCH_MESSAGES. Every other entry uses the constructor's default.
 */
package com.lanvino.common.controller.im.chatroom

enum class XmppDataFormConf
/**
 * muc_name is matched against the form's field variable, so it must be spelled exactly as in the
 * form. defaultValue is read by callers that need a preset value.
 */
private constructor(val muc_name: String, val type: XmppDatFormFieldTypes, val defaultValue: String = "") {
    // Every entry's name string has the muc#roomconfig_ prefix, except MAX_HISTORY_FETCH, which
    // uses muc#maxhistoryfetch.
    ALLOW_INVITES("muc#roomconfig_allowinvites", XmppDatFormFieldTypes.BOOLEAN),
    CHANGE_SUBJECT("muc#roomconfig_changesubject", XmppDatFormFieldTypes.BOOLEAN),
    ENABLE_LOGGING("muc#roomconfig_enablelogging", XmppDatFormFieldTypes.BOOLEAN),
    LANGUAGE("muc#roomconfig_lang", XmppDatFormFieldTypes.TEXT_SINGLE),
    MAX_USERS("muc#roomconfig_maxusers", XmppDatFormFieldTypes.LIST_SINGLE),
    MEMBERS_ONLY("muc#roomconfig_membersonly", XmppDatFormFieldTypes.BOOLEAN),
    MODERATED_ROOM("muc#roomconfig_moderatedroom", XmppDatFormFieldTypes.BOOLEAN),
    PASSWORD_PROTECTED_ROOM("muc#roomconfig_passwordprotectedroom", XmppDatFormFieldTypes.BOOLEAN),
    PERSISTENT_ROOM("muc#roomconfig_persistentroom", XmppDatFormFieldTypes.BOOLEAN),
    PRESENCE_BROADCAST("muc#roomconfig_presencebroadcast", XmppDatFormFieldTypes.BOOLEAN),
    PUBLIC_ROOM("muc#roomconfig_publicroom", XmppDatFormFieldTypes.LIST_MULTI),
    ROOM_ADMINS("muc#roomconfig_roomadmins", XmppDatFormFieldTypes.JID_MULTI),
    ROOM_DESC("muc#roomconfig_roomdesc", XmppDatFormFieldTypes.TEXT_SINGLE),
    ROOM_NAME("muc#roomconfig_roomname", XmppDatFormFieldTypes.TEXT_SINGLE),
    ROOM_OWNERS("muc#roomconfig_roomowners", XmppDatFormFieldTypes.JID_MULTI),
    ROOM_SECRET("muc#roomconfig_roomsecret", XmppDatFormFieldTypes.TEXT_PRIVATE),
    ROOM_WHOIS("muc#roomconfig_whois", XmppDatFormFieldTypes.LIST_SINGLE),
    ROOM_ANONIMITY("muc#roomconfig_anonymity", XmppDatFormFieldTypes.LIST_SINGLE),
    /**
     * Max amount of history (last X messages) sent to joining member.
     */
    MAX_HISTORY_FETCH("muc#maxhistoryfetch", XmppDatFormFieldTypes.TEXT_SINGLE, MAX_HISTORY_FETCH_MESSAGES.toString())
}
