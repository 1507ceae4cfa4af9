package com.raltavo.beinsports.view.fragments;

import android.support.v7.widget.GridLayoutManager;

import unnamed.TeamTableAdapter;

final class TeamFragment$1 extends GridLayoutManager.SpanSizeLookup {
   final TeamFragment fragment;
   final TeamTableAdapter tableAdapter;

   TeamFragment$1(TeamFragment fragment, TeamTableAdapter tableAdapter) {
      this.fragment = fragment;
      this.tableAdapter = tableAdapter;
   }

   @Override
   public final int getSpanSize(int position) {
      return this.tableAdapter.isHeader(position)?this.fragment.gridLayoutManager.getSpanCount():1;
   }
}
