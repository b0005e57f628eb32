/*
 * Names the one way AudioService plays tracks; intents send it by ordinal.
 */
package com.selratia.alisan;

/**
 * How AudioService plays a track. The app has one kind of player, which streams the track from its
 * source; the PLAYER_TYPE extra carries its ordinal (0).
 */
public enum PlayerType
{
  STREAM
}
