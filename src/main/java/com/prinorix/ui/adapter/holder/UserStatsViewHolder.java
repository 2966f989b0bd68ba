/*
 * Binds a leaderboard row for a user, showing rank, username and an optional level badge. Theme
 * flags read once in the constructor decide whether rank and badge are shown. update stops after
 * the base binding for anything that is not a UserInfo. Otherwise it fills the views and sets the
 * row click to route with "user" and the uid.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.row.Gamification;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.view.custom.LevelBadge;
import com.prinorix.ui.view.custom.RankView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

public class UserStatsViewHolder extends BaseItemViewHolder {

    private TextView userNameView;
    private RankView rankView;
    private LevelBadge levelBadgeView;

    /**
     * Package-private flags read from the theme at construction; both are false when there is no
     * theme.
     */
    boolean leaderBoardShowLevelBadge;
    boolean isLeaderBoardShowRank;

    public UserStatsViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.USER_STATS));

        leaderBoardShowLevelBadge = theme.map(Theme::isLeaderboardShowLevel).orElse(false);
        isLeaderBoardShowRank = theme.map(Theme::isLeaderboardShowRank).orElse(false);

        rankView = itemView.findViewById(R.id.rankView);
        levelBadgeView = itemView.findViewById(R.id.levelBadge);
        userNameView = itemView.findViewById(R.id.userNameView);

        CODESViewUtils.setBackgroundColor(itemView.findViewById(R.id.item_layout), postBackgroundColor);

        Utils.applyFont(userNameView, fontManager.getPrimaryFont(), postStatusAttributeColor);

        // Uniform margins; when badges are enabled, the badge's margins are replaced on each bind.
        CODESViewUtils.setMargins(rankView, edgeMarginPx);
        CODESViewUtils.setMargins(levelBadgeView, edgeMarginPx);
        CODESViewUtils.setMargins(userNameView, edgeMarginPx);
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);
        if (!(object instanceof UserInfo)) return;

        UserInfo userInfo = (UserInfo) object;

        updateRank(userInfo);

        userNameView.setText(userInfo.getUsername());

        updateLevelBadge(userInfo);

        itemView.setOnClickListener(view -> RoutingManager.route("user", userInfo.getUid()));
    }

    private void updateRank(UserInfo userInfo) {
        if (isLeaderBoardShowRank) {
            String rankValue = userInfo.getGamification().map(Gamification::getRank).orElse(null);
            // Null is passed both when the user has no rank and, below, when ranks are disabled,
            // so RankView receives the same input in both cases.
            rankView.setRank(rankValue);
        } else {
            rankView.setRank(null);
        }
    }

    private void updateLevelBadge(UserInfo userInfo) {
        if (!leaderBoardShowLevelBadge) {
            levelBadgeView.setVisibility(View.GONE);
        } else {
            // Without a level the badge is hidden, so it shows no earlier level.
            levelBadgeView.setVisibility(View.GONE);
            userInfo.getGamification().map(Gamification::getLevel).ifPresent(level -> {
                levelBadgeView.setLevel(level);
                levelBadgeView.setVisibility(View.VISIBLE);
            });

            // Reapplied on every bind, this replaces the badge's uniform constructor margins with
            // a set using half the edge margin in two positions.
            CODESViewUtils.setMargins(levelBadgeView, edgeMarginPx, edgeMarginPx / 2, 0, edgeMarginPx / 2);
        }
    }

}
