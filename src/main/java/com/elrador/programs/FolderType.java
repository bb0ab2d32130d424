/*
 * The constants' ordinals select the native special folder, so their order matters.
 */
package com.elrador.programs;

public enum FolderType {
  Desktop,
  Documents,
}
