/*
 * Base for photo sources, with the media type fixed to Photo. A program has media when
 * getPhotoCount is above zero. getPrograms returns the shared iPhoto, Picasa and Windows Photo
 * Gallery instances in that order.
 */
package com.elrador.programs;

import com.elrador.media.MediaType;

import java.util.ArrayList;
import java.util.List;

public abstract class PhotoProgram extends MediaProgram {
  public static List<PhotoProgram> getPrograms() {
    List<PhotoProgram> programs = new ArrayList<PhotoProgram>();
    programs.add((PhotoProgram) getInstance(MediaProgram.Type.iPhoto));
    programs.add((PhotoProgram) getInstance(MediaProgram.Type.Picasa));
    programs.add((PhotoProgram) getInstance(MediaProgram.Type.WindowsPhotoGallery));
    return programs;
  }

  public MediaType getMediaType() {
    return MediaType.Photo;
  }

  public boolean hasMedia() {
    return getPhotoCount() > 0;
  }

  public abstract long getPhotoCount();
  public abstract long getAlbumCount();
}
