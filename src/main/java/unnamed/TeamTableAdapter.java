/*
 * Uses the same header and team split as the team list adapter, keyed on id -1, but with its own
 * row layouts and view mapping. Team rows show the team name, hide the background block and load
 * the logo when a URL is present. Every team row gets a click handler that sets the notification
 * indicator and reports the team through the listener type declared by the team list adapter.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Team;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URL;
import java.util.List;

final public class TeamTableAdapter extends RecyclerView.Adapter {
    final TeamAdapter.OnTeamClickListener listener;
    private final List<Team> teams;
    /**
     * Captured from the view inflated in onCreateViewHolder and used by Picasso during binding.
     */
    private Context context;

    public TeamTableAdapter(List<Team> items, TeamAdapter.OnTeamClickListener listener) {
        this.teams = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        // Type 1, returned for headers, selects the header layout; any other value selects the
        // item layout.
        if (viewType == 1) {
            view = from.inflate(R.layout.fragment_team_tabletitemheader, parent, false);
        } else {
            view = from.inflate(R.layout.fragment_teamtabletitem, parent, false);
        }
        context = view.getContext();
        return new TeamTableViewHolder(view);
    }

    public boolean isHeader(int i) {
        // Throws for a position outside the list, because it indexes the list directly.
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
        final TeamTableViewHolder viewHolder = (TeamTableViewHolder) holder;
        if (isHeader(i)) {
            // Only the two fixed league names change the header image. Any other header name
            // leaves the view as inflated or recycled.
            if (teams.get(i).getNombre().equals("LaLiga Santander")) {
                viewHolder.logo.setBackgroundResource(R.drawable.la_liga_santander);
            }
            if (teams.get(i).getNombre().equals("LaLiga 1|2|3")) {
                viewHolder.logo.setBackgroundResource(R.drawable.la_liga_segunda);
            }
        } else {
            Team team = teams.get(i);
            viewHolder.team = team;
            // The team name goes into the view bound to the txt_jornada id; titleText is never
            // written here.
            viewHolder.jornadaText.setText(team.getNombre());
            viewHolder.jornadaText.setVisibility(View.VISIBLE);
            // The background block is hidden on every team row bind.
            viewHolder.background.setVisibility(View.INVISIBLE);
            if (team.getLogo() != null && !team.getLogo().equals("")) {
                viewHolder.logo.setVisibility(View.VISIBLE);
                URL url1;
                URL url2 = null;
                try {
                    url1 = new URL(team.getLogo());
                    // The URI constructor quotes illegal characters, such as spaces, before
                    // Picasso loads the address. Any parse failure is only printed, and a failed
                    // load shows the error drawable.
                    url2 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toURL();
                    Picasso.with(context).load(url2.toString()).error(R.drawable.error_teams).into(viewHolder.logo, null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                // A row without a logo hides the image view; the click handler and indicator below
                // are still applied.
                viewHolder.logo.setVisibility(View.INVISIBLE);
            }

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // At click time a subscribed team's indicator is hidden and an
                        // unsubscribed team's indicator is shown, before the listener is called.
                        if (viewHolder.team.isSuscrito()) {
                            viewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.notificationIcon.setVisibility(View.VISIBLE);
                        }
                        listener.onTeamClick(viewHolder.team);
                    }
                }
            });

            // At bind time a subscribed team shows the indicator; any other team has it removed
            // from layout with GONE.
            if (teams.get(i).isSuscrito()) {
                viewHolder.notificationIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.notificationIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    public final class TeamTableViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView jornadaText;
        public final ImageView logo;
        public final TextView titleText;
        public final RelativeLayout background;
        /**
         * Typed as a plain View because only its visibility is changed.
         */
        public final View notificationIcon;
        public Team team;

        public TeamTableViewHolder(View view) {
            super(view);
            root = view;
            jornadaText = (TextView) view.findViewById(R.id.txt_jornada);
            logo = (ImageView) view.findViewById(R.id.thumbnail);
            background = (RelativeLayout) view.findViewById(R.id.bg_item);
            titleText = (TextView) view.findViewById(R.id.txt_title);
            notificationIcon = view.findViewById(R.id.ly_notification);
        }
    }
}
