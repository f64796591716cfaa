package com.Torravel.DjLaguDayakHaning;

/**
 * How tracks are played: streamed by AudioService.
 */
enum PlayerType { STREAM }
