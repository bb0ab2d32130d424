/*
 * Base for music sources, with the media type fixed to Music. A program has media when its song
 * count is above zero. getPrograms returns the shared iTunes instance.
 */
package com.elrador.programs;

import com.elrador.media.MediaType;

import java.util.ArrayList;
import java.util.List;

public abstract class MusicProgram extends MediaProgram {
  public static List<MusicProgram> getPrograms() {
    List<MusicProgram> programs = new ArrayList<MusicProgram>();
    programs.add((MusicProgram) getInstance(MediaProgram.Type.iTunes));
    return programs;
  }

  public MediaType getMediaType() {
    return MediaType.Music;
  }

  public boolean hasMedia() {
    return getSongCount() > 0;
  }

  public abstract long getSongCount();
  public abstract float getHoursOfPlay();
  public abstract long getPlaylistCount();
}
