package com.nornevex.nornevex.model.dex;

/**
 * One entry of DexResponse's dxcode list; nothing reads its members.
 */
public class DxcodeItem {
}
