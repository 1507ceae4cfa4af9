/*
 * Holds the DrmMediaPlayer that installed it as the session's listener.
 */
package unnamed;

final class SessionHostListener
{
  final DrmMediaPlayer player;

  SessionHostListener(final DrmMediaPlayer player)
  {
    this.player = player;
  }
}
