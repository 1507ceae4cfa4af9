/*
 * Shows teams in a recycler view. Entries with id -1 are section headers and all others are team
 * rows. getItemViewType picks the view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder repeats the same id check to decide how to fill it. Team logos are loaded from
 * their URL with Picasso. Clicking a team row sets its notification icon from the subscription
 * flag and passes the team to the optional listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Team;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URL;
import java.util.List;

final public class TeamAdapter extends RecyclerView.Adapter {
    final OnTeamClickListener listener;
    private final List<Team> teams;
    /**
     * Taken from the view inflated in onCreateViewHolder, so it is null until the first holder has
     * been created.
     */
    private Context context;

    public TeamAdapter(List<Team> items, OnTeamClickListener listener) {
        this.teams = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        // 1 is the header type returned by getItemViewType; any other value gets the team row
        // layout.
        if (viewType == 1) {
            view = from.inflate(R.layout.fragment_team_header, parent, false);
        } else {
            view = from.inflate(R.layout.fragment_team, parent, false);
        }
        context = view.getContext();
        return new TeamViewHolder(view);
    }

    private boolean isHeader(int i) {
        // An id of -1 marks a header entry.
        return teams.get(i).getId() == -1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final TeamViewHolder viewHolder = (TeamViewHolder) holder;
        if (isHeader(i)) {
            // Two fixed header names show a bundled league image instead of text. Any other header
            // shows its name with the logo hidden.
            if (teams.get(i).getNombre().equals("LaLiga Santander")) {
                viewHolder.logo.setVisibility(View.VISIBLE);
                viewHolder.name.setText("");
                viewHolder.logo.setBackgroundResource(R.drawable.la_liga_santander);
            } else if (teams.get(i).getNombre().equals("LaLiga 1|2|3")) {
                viewHolder.logo.setVisibility(View.VISIBLE);
                viewHolder.name.setText("");
                viewHolder.logo.setBackgroundResource(R.drawable.la_liga_segunda);
            } else if (viewHolder.name != null) {
                viewHolder.name.setText(teams.get(i).getNombre());
                viewHolder.logo.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.team = teams.get(i);
            viewHolder.name.setText(teams.get(i).getNombre());
            // Everything below, including the click handler and the notification icon update, runs
            // only when the team has a non-empty logo URL.
            if (teams.get(i).getLogo() != null && !teams.get(i).getLogo().equals("")) {
                viewHolder.logo.setVisibility(View.VISIBLE);
                URL url1;
                URL url2 = null;
                try {
                    url1 = new URL(teams.get(i).getLogo());
                    // Rebuilding through the multi-argument URI constructor quotes characters the
                    // string may contain, such as a space becoming %20, before the address is
                    // given to Picasso.
                    url2 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toURL();
                    // If the load fails, the error drawable is shown.
                    Picasso.with(context).load(url2.toString()).error(R.drawable.error_teams).into(viewHolder.logo, null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != listener) {
                            // At click time a subscribed team's icon is hidden and an unsubscribed
                            // team's icon is shown, and only then is the listener told.
                            if (viewHolder.team.isSuscrito()) {
                                viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                            }
                            listener.onTeamClick(viewHolder.team);
                        }
                    }
                });

                // At bind time a subscribed team shows the icon. Otherwise the icon is removed
                // from layout with GONE, unlike the click handler, which uses INVISIBLE.
                if (teams.get(i).isSuscrito()) {
                    viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.notificationIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    public interface OnTeamClickListener {
        void onTeamClick(Team teams);
    }

    public final class TeamViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView logo;
        public final TextView name;
        public final ImageView notificationIcon;
        /**
         * Set only for team rows; header binds leave it unchanged.
         */
        public Team team;

        public TeamViewHolder(View view) {
            super(view);
            root = view;
            logo = (ImageView) view.findViewById(R.id.logo_team);
            name = (TextView) view.findViewById(R.id.teamName);
            notificationIcon = (ImageView) view.findViewById(R.id.logo_notification);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
