/*
 * A RecyclerView adapter whose getItemCount always reports zero items, so the list it backs stays
 * empty and RecyclerView never asks it to create or bind a ViewHolder.
 */
package com.garranex.manis.mobile.payment.v1.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterTest extends RecyclerView.Adapter<AdapterTest.ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
