package com.gallerex.tar_one;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.tar_one.model.Usuario;

import java.util.List;

public class CentralitaFragmentAdapter extends RecyclerView.Adapter<CentralitaFragmentAdapter.ViewHolder> {

    public CentralitaFragmentAdapter(Context context, List<Usuario> usuarios) {
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
