/*
 * The colleagues' cards on the switchboard, over the very list the fragment changes: name,
 * status text and colour, and for a busy colleague the other party and the call's duration.
 */
package com.gallerex.tar_one;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallerex.tar_one.helpers.DateTimeHelper;
import com.gallerex.tar_one.model.Usuario;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CentralitaFragmentAdapter extends RecyclerView.Adapter<CentralitaFragmentAdapter.ViewHolder> {
    private final Context context;
    private final List<Usuario> usuarios;

    public CentralitaFragmentAdapter(Context context, List<Usuario> usuarios) {
        this.context = context;
        this.usuarios = usuarios;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_usuario, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Usuario usuario = usuarios.get(position);
        Usuario.EstadoUsuario status = usuario.getStatus();
        holder.name.setText(usuario.getName());
        holder.status.setText(usuario.toString());
        holder.indicator.setBackgroundColor(ContextCompat.getColor(context,
                status == Usuario.EstadoUsuario.DISPONIBLE ? R.color.status_available
                        : status == Usuario.EstadoUsuario.OCUPADO ? R.color.status_busy
                        : status == Usuario.EstadoUsuario.LLAMANDO ? R.color.status_dialing
                        : status == Usuario.EstadoUsuario.APAGADO ? R.color.status_off : R.color.status_unknown));
        boolean busy = status == Usuario.EstadoUsuario.OCUPADO;
        holder.destino.setVisibility(busy ? View.VISIBLE : View.GONE);
        holder.time.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            holder.destino.setText(context.getString(R.string.card_destino, usuario.getDestino()));
            holder.time.setText(elapsed(DateTimeHelper.stringToDate(usuario.getFechaInicio())));
        }
    }

    @Override
    public int getItemCount() {
        return usuarios.size();
    }

    /** Time since start as mm:ss, or h:mm:ss from one hour on; empty without a start. */
    private static String elapsed(Date start) {
        if (start == null)
            return "";
        long s = Math.max(0, (System.currentTimeMillis() - start.getTime()) / 1000);
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, status, destino, time;
        final View indicator;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_card_name);
            status = itemView.findViewById(R.id.txt_card_status);
            destino = itemView.findViewById(R.id.txt_card_destino);
            time = itemView.findViewById(R.id.txt_card_time);
            indicator = itemView.findViewById(R.id.view_status);
        }
    }
}
