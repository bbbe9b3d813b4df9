package com.lanvino.common.controller.im.roomdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.util.im.ParticipantsSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * What Room's compiler would generate for {@link ChatRoomDao}. Enums are stored by name, participant
 * sets as their serialized keys.
 */
public class ChatRoomDao_Impl implements ChatRoomDao {
  private static final String ROOM_COLUMNS = "`id`,`type`,`chatKey`,`accountId`,`receivedAt`,`expire`,`visibleAt`,`name`,`description`,`topic`,`modTime`,`state`,`isCollab`,`publicRoom`,`anonymousMode`,`members`,`owners`,`roomCreator`,`joinTime`,`creationTime`";
  private static final String MESSAGE_COLUMNS = "`id`,`chatId`,`text`,`readState`,`creationTime`,`externalId`,`timePlayed`,`participantKey`,`direction`";

  private final ImProviderDb __db;
  private final EntityInsertionAdapter<ChatRoom> __insertRoom;
  private final EntityDeletionOrUpdateAdapter<ChatRoom> __deleteRoom;
  private final EntityDeletionOrUpdateAdapter<ChatRoom> __updateRoom;
  private final EntityInsertionAdapter<Message> __insertMessage;
  private final EntityDeletionOrUpdateAdapter<Message> __deleteMessage;
  private final EntityDeletionOrUpdateAdapter<Message> __updateMessage;

  public ChatRoomDao_Impl(ImProviderDb __db) {
    this.__db = __db;
    this.__insertRoom = new EntityInsertionAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `chat_rooms`(" + ROOM_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        bindRoom(stmt, value);
      }
    };
    this.__deleteRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `chat_rooms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `chat_rooms` SET `id` = ?,`type` = ?,`chatKey` = ?,`accountId` = ?,`receivedAt` = ?,`expire` = ?,`visibleAt` = ?,`name` = ?,`description` = ?,`topic` = ?,`modTime` = ?,`state` = ?,`isCollab` = ?,`publicRoom` = ?,`anonymousMode` = ?,`members` = ?,`owners` = ?,`roomCreator` = ?,`joinTime` = ?,`creationTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        bindRoom(stmt, value);
        stmt.bindLong(21, value.getId());
      }
    };
    this.__insertMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `messages`(" + MESSAGE_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        bindMessage(stmt, value);
      }
    };
    this.__deleteMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `messages` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`text` = ?,`readState` = ?,`creationTime` = ?,`externalId` = ?,`timePlayed` = ?,`participantKey` = ?,`direction` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        bindMessage(stmt, value);
        stmt.bindLong(10, value.getId());
      }
    };
  }

  private static void bindRoom(SupportSQLiteStatement stmt, ChatRoom value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getType());
    stmt.bindString(3, value.getChatKey());
    stmt.bindString(4, value.getAccountId());
    stmt.bindLong(5, value.getReceivedAt());
    stmt.bindLong(6, value.getExpire());
    stmt.bindLong(7, value.getVisibleAt());
    stmt.bindString(8, value.getName());
    stmt.bindString(9, value.getDescription());
    stmt.bindString(10, value.getTopic());
    stmt.bindLong(11, value.getModTime());
    stmt.bindString(12, value.getState().name());
    stmt.bindLong(13, value.isCollab() ? 1 : 0);
    stmt.bindLong(14, value.getPublicRoom() ? 1 : 0);
    stmt.bindString(15, value.getAnonymousMode().name());
    stmt.bindString(16, value.getMembers().getSerializedParticipantKeys());
    stmt.bindString(17, value.getOwners().getSerializedParticipantKeys());
    stmt.bindString(18, value.getRoomCreator());
    stmt.bindLong(19, value.getJoinTime());
    stmt.bindLong(20, value.getCreationTime());
  }

  private static void bindMessage(SupportSQLiteStatement stmt, Message value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getChatId());
    stmt.bindString(3, value.getText());
    stmt.bindString(4, value.getReadState().name());
    stmt.bindLong(5, value.getCreationTime());
    stmt.bindString(6, value.getExternalId());
    stmt.bindLong(7, value.getTimePlayed());
    stmt.bindString(8, value.getRemoteAddress());
    stmt.bindLong(9, value.getStatus());
  }

  @Override
  public Single<List<ChatRoom>> getAllRooms() {
    return Single.fromCallable(() -> rooms(RoomSQLiteQuery.acquire("SELECT * FROM chat_rooms", 0)));
  }

  @Override
  public Long insertRoom(ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      long _result = __insertRoom.insertAndReturnId(chatRoom);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteRoom(ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      int _total = __deleteRoom.handle(chatRoom);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatRoom(ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      __updateRoom.handle(chatRoom);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Maybe<Message> getLastMessageForChatRoom(long chatId) {
    return firstMessage(query("SELECT * FROM messages WHERE chatId = ? ORDER BY creationTime DESC, id DESC LIMIT 1", chatId));
  }

  @Override
  public Maybe<Message> getLastIncomingMessageForChatRoom(long chatId) {
    return firstMessage(query("SELECT * FROM messages WHERE chatId = ? AND direction != 2 ORDER BY creationTime DESC, id DESC LIMIT 1", chatId));
  }

  @Override
  public Single<Integer> getNumberOfMessages() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM messages", 0);
    return Single.fromCallable(() -> {
      final Cursor _cursor = __db.query(_statement);
      try {
        if (!_cursor.moveToFirst() || _cursor.isNull(0)) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _cursor.getInt(0);
      } finally {
        _cursor.close();
        _statement.release();
      }
    });
  }

  @Override
  public Message getMessageByExternalId(String externalId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE externalId = ? LIMIT 1", 1);
    _statement.bindString(1, externalId);
    List<Message> _list = messages(_statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  @Override
  public List<Message> getNMessageWithOffsetForChat(long chatId, int offset, int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatId = ? ORDER BY creationTime DESC, id DESC LIMIT ? OFFSET ?", 3);
    _statement.bindLong(1, chatId);
    _statement.bindLong(2, limit);
    _statement.bindLong(3, offset);
    return messages(_statement);
  }

  @Override
  public List<Message> getFilteredMessagesWithOffsetForChat(long chatId, int offset, int limit, String filter) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatId = ? AND text LIKE '%' || ? || '%' ORDER BY creationTime DESC, id DESC LIMIT ? OFFSET ?", 4);
    _statement.bindLong(1, chatId);
    _statement.bindString(2, filter);
    _statement.bindLong(3, limit);
    _statement.bindLong(4, offset);
    return messages(_statement);
  }

  @Override
  public Maybe<Message> getMessageById(long id) {
    return firstMessage(query("SELECT * FROM messages WHERE id = ?", id));
  }

  @Override
  public Single<List<Message>> getMessagesWithIds(List<Long> ids) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE id IN (" + placeholders(ids.size()) + ")", ids.size());
    for (int _i = 0; _i < ids.size(); _i++) {
      _statement.bindLong(_i + 1, ids.get(_i));
    }
    return Single.fromCallable(() -> messages(_statement));
  }

  @Override
  public Single<List<Message>> getUnreadMessagesAllChatRooms() {
    return Single.fromCallable(() -> messages(RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE readState != 'READ'", 0)));
  }

  @Override
  public Single<List<Message>> getUnreadNotSwipedMessages() {
    return Single.fromCallable(() -> messages(RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE readState = 'UNREAD_NOT_SWIPED'", 0)));
  }

  @Override
  public Single<List<Message>> getUnreadMessagesForChatRoom(long chatId) {
    final RoomSQLiteQuery _statement = query("SELECT * FROM messages WHERE chatId = ? AND readState != 'READ'", chatId);
    return Single.fromCallable(() -> messages(_statement));
  }

  @Override
  public Single<List<Message>> getUnreadMessagesForChatRoomUpToTime(long chatId, long time) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatId = ? AND readState != 'READ' AND creationTime <= ?", 2);
    _statement.bindLong(1, chatId);
    _statement.bindLong(2, time);
    return Single.fromCallable(() -> messages(_statement));
  }

  @Override
  public Long insertMessage(Message message) {
    __db.beginTransaction();
    try {
      long _result = __insertMessage.insertAndReturnId(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertMessages(List<Message> messages) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertMessage.insertAndReturnIdsList(messages);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMessages(List<Message> messages) {
    __db.beginTransaction();
    try {
      int _total = __updateMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessages(List<Message> messages) {
    __db.beginTransaction();
    try {
      __deleteMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessagesForChatRoom(long chatId) {
    execute("DELETE FROM messages WHERE chatId = ?", new long[]{chatId});
  }

  @Override
  public void markRead(List<Long> ids) {
    long[] _args = new long[ids.size()];
    for (int _i = 0; _i < _args.length; _i++) {
      _args[_i] = ids.get(_i);
    }
    execute("UPDATE messages SET readState = 'READ' WHERE id IN (" + placeholders(_args.length) + ")", _args);
  }

  @Override
  public void markReadChatRoom(long chatId) {
    execute("UPDATE messages SET readState = 'READ' WHERE chatId = ?", new long[]{chatId});
  }

  private void execute(String sql, long[] args) {
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    for (int _i = 0; _i < args.length; _i++) {
      _stmt.bindLong(_i + 1, args[_i]);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static String placeholders(int count) {
    StringBuilder _sb = new StringBuilder();
    for (int _i = 0; _i < count; _i++) {
      _sb.append(_i == 0 ? "?" : ",?");
    }
    return _sb.toString();
  }

  private static RoomSQLiteQuery query(String sql, long arg) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    _statement.bindLong(1, arg);
    return _statement;
  }

  /** The first row, or an empty Maybe when there is none. */
  private Maybe<Message> firstMessage(RoomSQLiteQuery _statement) {
    return Maybe.fromCallable(() -> {
      List<Message> _list = messages(_statement);
      return _list.isEmpty() ? null : _list.get(0);
    });
  }

  private List<Message> messages(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Message> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new Message(
                _cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("chatId")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("text")),
                MessageReadState.valueOf(_cursor.getString(_cursor.getColumnIndexOrThrow("readState"))),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("creationTime")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("externalId")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("timePlayed")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("participantKey")),
                _cursor.getInt(_cursor.getColumnIndexOrThrow("direction"))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<ChatRoom> rooms(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<ChatRoom> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new ChatRoom(
                _cursor.getLong(_cursor.getColumnIndexOrThrow("id")),
                _cursor.getInt(_cursor.getColumnIndexOrThrow("type")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("chatKey")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("accountId")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("receivedAt")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("expire")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("visibleAt")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("name")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("description")),
                _cursor.getString(_cursor.getColumnIndexOrThrow("topic")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("modTime")),
                ChatRoomState.valueOf(_cursor.getString(_cursor.getColumnIndexOrThrow("state"))),
                _cursor.getInt(_cursor.getColumnIndexOrThrow("isCollab")) != 0,
                _cursor.getInt(_cursor.getColumnIndexOrThrow("publicRoom")) != 0,
                ChatRoomAnonymousMode.valueOf(_cursor.getString(_cursor.getColumnIndexOrThrow("anonymousMode"))),
                new ParticipantsSet(_cursor.getString(_cursor.getColumnIndexOrThrow("members"))),
                new ParticipantsSet(_cursor.getString(_cursor.getColumnIndexOrThrow("owners"))),
                _cursor.getString(_cursor.getColumnIndexOrThrow("roomCreator")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("joinTime")),
                _cursor.getLong(_cursor.getColumnIndexOrThrow("creationTime"))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
