package com.ibm.jsse2;

/**
 * This exposes static constants of use within the SSL record layer.
 */
interface RecordConstants
{
  //
  // Fixed constants for SSL record protocol.
  //

  // SSL record content type values

  static final byte CONTENT_CHANGE_CIPHER_SPEC	= 20;
  static final byte CONTENT_ALERT		= 21;
  static final byte CONTENT_HANDSHAKE		= 22;
  static final byte CONTENT_APPLICATION_DATA	= 23;

  static final int HEADER_SIZE = 5;

  static final int KEY_BLOCK_UNIT = 1024;

  static final int SHA_DIGEST_LENGTH  = 20;

  // most data bytes in one record
  static final int  MAX_RECORD_LENGTH = 16 * 1024;

  static final int MAX_PADDING_LENGTH = 256;

  static final int MAX_PAYLOAD_LENGTH = MAX_RECORD_LENGTH + 281;

  static final int MAX_ALERT_RECORD_LENGTH = 283;
}
